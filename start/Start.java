/*
 * Launches DashboardHome with a FeedServer answering the app's http feed requests. It prints the
 * activity title and the text of every visible, non-empty TextView in its window, then names any
 * activity the home screen started.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import feedserver.FeedServer;
import uk.org.bravefen.advice.DashboardHome;

/**
 * Starts the app under Robolectric, its host here, from the manifest's launcher activity, with the
 * feed stand-in serving stubs/feeds, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Port 0 makes the server bind to any free port; the feed folder comes from the feeds.dir
		// system property.
		FeedServer feeds = new FeedServer(0, new File(System.getProperty("feeds.dir")));
		// Set before the activity is built, so requests made during setup already go to the local
		// server.
		feeds.useAsProxy();
		DashboardHome home = Robolectric.buildActivity(DashboardHome.class).setup().get();
		System.out.println("== " + home.getTitle());
		print(home.getWindow().getDecorView());
		// Null when the home screen started nothing during setup.
		Intent next = shadowOf(home).getNextStartedActivity();
		if (next != null) {
			System.out.println("== then opens " + next.getComponent().getShortClassName());
		}
		// Frees the server's port once printing is done.
		feeds.stop();
	}

	private static void print(View view) {
		// Returning here also skips every child, so a hidden group hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views with empty text are skipped to keep the printout to what a user would read.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

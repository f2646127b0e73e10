/*
 * Follows the daily background update from the alarm to the screen. The alarm receiver asks for
 * the factsheet service, and the test starts that service itself and waits for the download
 * timestamp. It then reads the cached set from disk and opens the list to see it shown from that
 * cache. The country preference picks both the feed and the cache file name.
 */
package uk.org.bravefen.advice.content;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.org.bravefen.advice.FeedTestSupport;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.factsheets.FactsheetListActivity;

public class BackgroundUpdateTest extends FeedTestSupport {

	@Test
	public void theDailyAlarmStoresTheNationsFactsheetsForTheListAndStampsTheTime() throws Exception {
		allowMobileDownloads();
		prefs().edit().putString("country_pref", "WL").commit();
		writeFeed("4beb1e5d-5e2e-4288-bec9-f1137cdbe80c",
				"Welsh consent", "Tue, 05 Mar 2013 10:00:00 GMT", "<p>a</p>",
				"Welsh records", "Wed, 06 Mar 2013 10:00:00 GMT", "<p>b</p>");
		Application app = RuntimeEnvironment.getApplication();

		// Robolectric only records a started service. The recorded intent is checked here and then
		// run by hand through a service controller.
		new AlarmReceiver().onReceive(app, new Intent());
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GetFactsheetService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GetFactsheetService.class, service).create().startCommand(0, 1);
		// The timestamp being written is the signal that the background download has finished.
		waitFor(() -> prefs().getFloat(FactsheetListActivity.TIMESTAMP_KEY_FACTSHEETS, 0) > 0);

		// The cache file name ends with the "WL" country code set above and holds a serialized
		// FactsheetSet.
		ObjectInputStream cache = new ObjectInputStream(new FileInputStream(new File(app.getCacheDir(), "mps_factsheets_WL")));
		FactsheetSet set = (FactsheetSet) cache.readObject();
		cache.close();
		assertEquals(2, set.getFactSheet().size());
		assertEquals("Welsh records", set.getLastFactSheet().getTitle().trim());

		FactsheetListActivity list = Robolectric.buildActivity(FactsheetListActivity.class).setup().get();
		// A hidden progress bar means the list was filled without starting a download of its own.
		assertEquals(View.GONE, list.findViewById(R.id.progress_bar).getVisibility());
		assertEquals(Arrays.asList("Welsh consent", "Welsh records"), titles(((ListFragment) list.getSupportFragmentManager()
				.findFragmentById(R.id.factsheet_container)).getListAdapter()));
	}
}

package uk.org.bravefen.advice;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feedserver.FeedServer;

/**
 * Runs the feed stand-in on feeds that each test writes, and waits for the app's downloads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedTestSupport {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FeedServer server;

	@Before
	public void startFeedServer() throws Exception {
		server = new FeedServer(0, folder.getRoot());
		server.useAsProxy();
	}

	@After
	public void stopFeedServer() {
		server.stop();
	}

	protected static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Lets the download screens use the active (mobile) network. */
	protected static void allowMobileDownloads() {
		prefs().edit().putBoolean("3g_update_pref", true).commit();
	}

	/** Each item is title, pubDate and HTML description. */
	protected void writeFeed(String dn, String... items) throws Exception {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss version=\"2.0\"><channel>\n"
				+ "<title>Feed " + dn + "</title><link>http://www.feeds.example/</link><description>d</description>\n");
		for (int i = 0; i < items.length; i += 3) {
			rss.append("<item><title>").append(items[i]).append("</title><link>http://www.feeds.example/")
					.append(dn).append("/").append(i / 3).append("</link><guid>g").append(i / 3)
					.append("</guid><pubDate>").append(items[i + 1]).append("</pubDate><description><![CDATA[")
					.append(items[i + 2]).append("]]></description></item>\n");
		}
		rss.append("</channel></rss>\n");
		Files.write(new File(folder.getRoot(), dn + ".xml").toPath(), rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, while background tasks run. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	protected static List<String> titles(ListAdapter adapter) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			titles.add(adapter.getItem(i).toString());
		}
		return titles;
	}
}

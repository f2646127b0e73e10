/*
 * Checks the two search suggestion providers by querying them through the application's content
 * resolver, the way the search framework would. Rows are first stored with the data source. Each
 * provider is then asked for the typed text, and its cursor columns are read back. A provider
 * given the other one's path must throw.
 */
package uk.org.bravefen.advice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SuggestionProvidersTest {

	private static Cursor suggest(String authority, String path, String typed) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://" + authority + "/" + path + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + typed);
		return resolver.query(uri, null, " ?", new String[] { typed }, null);
	}

	@Test
	public void suggestionsAreTheStoredTitlesMatchingTheTypedTextWithTheFixedIcons() {
		FactsheetDataSource data = new FactsheetDataSource(RuntimeEnvironment.getApplication());
		data.open();
		data.createFactsheet("Consent to treatment", "d", "p", "l");
		data.createFactsheet("Keeping records", "d", "p", "l");
		data.createFactsheet("Informed CONSENT", "d", "p", "l");
		// The news row also contains "consent". The factsheet count of two below therefore shows
		// that the factsheet provider returns no news rows.
		data.createNews("Consent forms updated", "d", "p", "l");
		data.close();

		Cursor factsheets = suggest(FactsheetSuggestionProvider.AUTHORITY, "factsheets", "consent");
		// "consent" matches "Consent to treatment" and "Informed CONSENT" but not "Keeping
		// records", so matching ignores case.
		assertEquals(2, factsheets.getCount());
		factsheets.moveToLast();
		assertEquals("Informed CONSENT", factsheets.getString(factsheets.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("Informed CONSENT", factsheets.getString(factsheets.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
		assertEquals("content://uk.org.bravefen.advice/factsheets",
				factsheets.getString(factsheets.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
		// The icon column holds a URI whose last segment is a resource id, which is turned back
		// into its entry name.
		Uri icon = Uri.parse(factsheets.getString(factsheets.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
		assertEquals("factsheets_icon", RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(Integer.parseInt(icon.getLastPathSegment())));

		Cursor news = suggest(NewsSuggestionProvider.AUTHORITY, "news", "forms");
		news.moveToFirst();
		// Column 1 is read by position, so this relies on the text column coming second in the
		// news cursor.
		assertEquals("Consent forms updated", news.getString(1));
		icon = Uri.parse(news.getString(news.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1)));
		assertEquals("news_icon", RuntimeEnvironment.getApplication().getResources()
				.getResourceEntryName(Integer.parseInt(icon.getLastPathSegment())));
	}

	@Test
	public void otherUrisThrow() {
		// fail() is reached only if the query returns instead of throwing.
		try {
			suggest(FactsheetSuggestionProvider.AUTHORITY, "news", "x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			suggest(NewsSuggestionProvider.AUTHORITY, "factsheets", "x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}

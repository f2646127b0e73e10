/*
 * Tests the contact screen. Its text is downloaded, cached to a file and shown as styled text with
 * e-mail links. It is then shown again from the cache once the served feed is gone and mobile
 * downloads are off. With no cache and no allowed network, a dialog is offered instead.
 */
package uk.org.bravefen.advice.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.org.bravefen.advice.FeedTestSupport;
import uk.org.bravefen.advice.R;

public class ContactTest extends FeedTestSupport {

	static final String CONTACT = "a815c33d-eacc-4de0-b796-e0f2967ca714";

	private static CharSequence aboutText(GetAboutUs activity) {
		return ((TextView) activity.findViewById(R.id.about_text)).getText();
	}

	@Test
	public void contactDetailsAreDownloadedCachedAndShownWithEmailLinks() throws Exception {
		allowMobileDownloads();
		writeFeed(CONTACT, "Contact us", "Tue, 01 Jan 2013 00:00:00 GMT",
				"<p><strong>Advice line</strong> opens at nine.</p><p>Write to <em>help@advice.example</em>.</p>");
		final GetAboutUs first = Robolectric.buildActivity(GetAboutUs.class).setup().get();
		waitFor(() -> aboutText(first).length() > 0);
		Spanned text = (Spanned) aboutText(first);
		// The HTML tags are gone from the shown text, and the plain address in the body has become
		// a mailto link.
		assertTrue(text.toString().startsWith("Advice line opens at nine."));
		assertEquals("mailto:help@advice.example", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		assertTrue(new File(first.getCacheDir(), "mps_contact").isFile());

		// Deleting the served feed file and turning off mobile downloads leaves the cache as the
		// only source for the second screen.
		new File(folder.getRoot(), CONTACT + ".xml").delete();
		prefs().edit().putBoolean("3g_update_pref", false).commit();
		GetAboutUs later = Robolectric.buildActivity(GetAboutUs.class).setup().get();
		assertEquals(text.toString(), aboutText(later).toString());
	}

	@Test
	public void offlineWithNoCacheItOffersThe3gDialog() throws Exception {
		// Nothing grants mobile downloads and no cache file exists, so the screen has no text to
		// show and opens the dialog.
		Robolectric.buildActivity(GetAboutUs.class).setup();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No network connection available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}

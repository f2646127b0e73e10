package uk.org.bravefen.advice.content;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Handles the tags Html.fromHtml has no built-in handling for: a table row ends its line and its
 * cells are set apart, so that their text doesn't run together.
 */
public class CustomTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (opening) {
			return;
		}
		if (tag.equalsIgnoreCase("tr")) {
			output.append("\n");
		} else if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
			output.append("\t");
		}
	}
}

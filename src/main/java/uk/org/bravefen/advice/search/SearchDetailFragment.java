/*
 * Renders one factsheet as linked HTML and lets the reader find and highlight a term within it.
 * onCreate settles which factsheet to show: one built from a passed title and description,
 * replaced by the first database match when a constraint is passed. It then stores that
 * factsheet's title and link in the reports activities' static share fields. onCreateView fills
 * the views if a factsheet was chosen. The search button hides the keyboard and hands the trimmed
 * term to highlightText, which re-renders the description with the matches marked and scrolls
 * toward the first one. Each rendering goes through correctLinkPaths, so relative links become
 * absolute web addresses.
 */
package uk.org.bravefen.advice.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.CustomTagHandler;
import uk.org.bravefen.advice.content.Factsheet;
import uk.org.bravefen.advice.reports.ReportsDetailActivity;
import uk.org.bravefen.advice.reports.ReportsListActivity;

public class SearchDetailFragment extends SherlockFragment {
	public static final String ARG_ITEM_ID = "item_id";
	private static final String TAG = "SearchDetailFragment";
	/**
	 * Opened and closed within onCreate; no other method here uses it.
	 */
	private FactsheetDataSource datasource;
	private List<Factsheet> values;
	Factsheet mFactsheet;
	TextView mDetailText;
	ScrollView sv;
	/**
	 * Static so the activity's menu can reach it through toggleVisibility. Each onCreateView
	 * reassigns it to that fragment's own search row.
	 */
	public static LinearLayout searchLayout;
	Button searchBtn;
	EditText searchEdit;
	/**
	 * Static and shared by every instance. It is set in onCreate and used by the search button to
	 * hide the keyboard.
	 */
	private static InputMethodManager imm;

	public SearchDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		datasource = new FactsheetDataSource(getActivity());
		datasource.open();

		Log.i(TAG,
				"arg item id = "
						+ String.valueOf(getArguments().getInt(ARG_ITEM_ID)));

		// A factsheet built here exists only in memory, made from the two argument strings.
		if (getArguments().containsKey("searchStringTitle")) {
			Log.i(TAG, "title = " + getArguments().getString("searchStringTitle"));
			Log.i(TAG, "desc = " + getArguments().getString("searchStringDescription"));
			
			mFactsheet = new Factsheet();
			mFactsheet.setTitle(getArguments().getString("searchStringTitle"));
			mFactsheet.setDescription(getArguments().getString("searchStringDescription"));
		}

		// The constraint is run through getAllContent. Any match replaces a factsheet built from a
		// title above.
		if (getArguments().containsKey("constraint")) {
			values = datasource.getAllContent(
					getArguments().getString("constraint"), null, false);

			// Only the first result is shown, and the item id plays no part in choosing it. An
			// empty result list leaves mFactsheet as it was, null unless a title was given.
			if (values.size() > 0) {
				mFactsheet = values.get(0);
				Log.i(TAG, "values size = " + values.size());
				Log.i(TAG, String.valueOf(getArguments().getInt(ARG_ITEM_ID)));
				Log.i(TAG, "factsheet title = " + mFactsheet.getTitle());
			
				// If the host activity's layout has a view with the platform list id, the title
				// and link go to ReportsListActivity's static share fields; otherwise they go to
				// ReportsDetailActivity's.
				if (getActivity().findViewById(android.R.id.list) != null) {
					ReportsListActivity.reportsTextToShare = mFactsheet.getTitle();
					ReportsListActivity.reportsLinkToShare = mFactsheet.getLink();
				} else {
					ReportsDetailActivity.reportsTextToShare = mFactsheet.getTitle();
					ReportsDetailActivity.reportsLinkToShare = mFactsheet.getLink();
				}
			}
		}
		// The chosen factsheet is a plain object, and nothing later in this fragment reads the
		// database, so it can be closed here.
		datasource.close();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_search_detail, container, false);

		// If the inflated layout lacks the container, the activity's view with that id is used
		// instead. highlightText scrolls whichever one is found.
		if (rootView.findViewById(R.id.search_detail_container) != null) {
			sv = (ScrollView) rootView
					.findViewById(R.id.search_detail_container);
		} else {
			sv = (ScrollView) getActivity().findViewById(
					R.id.search_detail_container);
		}
		
		searchLayout = (LinearLayout) rootView
				.findViewById(R.id.search_detail_search_layout);
		// The search row starts hidden; toggleVisibility is the only code here that shows it.
		searchLayout.setVisibility(View.GONE);

		searchEdit = (EditText) rootView
				.findViewById(R.id.search_detail_search_text);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		searchBtn = (Button) rootView
				.findViewById(R.id.search_detail_search_btn);

		// With no factsheet, the title and text views stay as inflated and mDetailText is not
		// assigned.
		if (mFactsheet != null) {
			getSherlockActivity().setTitle(mFactsheet.getTitle());

			mDetailText = (TextView) rootView
					.findViewById(R.id.search_detail);
			
			TextView detailTitle = (TextView) rootView.findViewById(R.id.search_detail_title);
			detailTitle.setText(mFactsheet.getTitle());

			// The description is parsed as HTML, with CustomTagHandler called for tags the
			// platform parser does not handle. Its link spans are fixed before display, and
			// LinkMovementMethod makes the links tappable.
			mDetailText.setText(correctLinkPaths(Html.fromHtml(
					mFactsheet.getDescription(), null,
					new CustomTagHandler())));
			mDetailText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

				// give the keyboard time to close before highlighting
					Handler handler = new Handler();
					// The delay is 500 milliseconds. The runnable reads the edit box only when it
					// fires, so the term is whatever is typed at that moment.
					handler.postDelayed(new Runnable() {
				
				         @Override
				         public void run() {
								String term = searchEdit.getText().toString().trim();
	
								// An empty or all-space term is ignored, with no message.
								if (term.equals("") || term.equals(null)) {
	
								} else {
									highlightText(mDetailText, term);
								}
				         }
				    }, 500);
			}
		});

		return rootView;
	}

	/**
	 * The search is case-insensitive. The line comes from the rendered text and the highlight is
	 * added to the description's HTML outside its tags. When there is no match, a toast is shown
	 * and nothing else changes.
	 */
	public void highlightText(final TextView textView, String searchString) {

		try {

			// The match test runs on the rendered text, which keeps markup out of it; the raw HTML
			// is what gets rewritten.
			String textToSearch = mFactsheet.getDescription();

			// The line count comes from the view's current layout, so the text must already have
			// been laid out.
			int noLines = textView.getLayout().getLineCount();
			int offset = textView.getText().toString().toLowerCase().indexOf(
					searchString.toLowerCase());

			// here we need to check if the search string has been found...
			if (offset == -1) {
				Toast.makeText(getActivity(),
						"Could not find the search term \""
								+ searchString.toLowerCase()
								+ "\" in this article", Toast.LENGTH_LONG)
						.show();
				return;
			}

			int line = textView.getLayout().getLineForOffset(offset);

			InputStream fin = new ByteArrayInputStream(textToSearch.getBytes("UTF-8"));

			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			String actualdata = new String(buffer);

			// Pattern.quote makes regex characters in the term literal. $0 keeps each match's own
			// casing, and every occurrence outside a tag is wrapped, so "fee" in "Fee or fee" marks
			// both.
			String withHighLightedText = actualdata.replaceAll("(?i)"
					+ Pattern.quote(searchString) + "(?![^<]*>)",
					"<font color='red'><b>$0</b></font>");

			textView.setText(correctLinkPaths(Html.fromHtml(withHighLightedText, null,
					new CustomTagHandler())), TextView.BufferType.SPANNABLE);

			// scroll to a few lines above the first match
			final float percentage = ((float) (line - 5) / noLines);
			final int height = textView.getHeight();
			sv.post(new Runnable() {
				public void run() {
					sv.smoothScrollTo(0, (int) (height * percentage));
				}
			});

		} catch (Exception ex) {
			// An exception ends the search with only a printed stack trace.
			ex.printStackTrace();
		}

	}

	// Replaces link spans whose URL is relative with absolute ones
	public Spanned correctLinkPaths(Spanned spantext) {
		// Every span is collected and then filtered for URLSpan. The casts to Spannable below need
		// a mutable Spanned, which Html.fromHtml supplies.
		Object[] spans = spantext.getSpans(0, spantext.length(), Object.class);
		for (Object span : spans) {
			int start = spantext.getSpanStart(span);
			int end = spantext.getSpanEnd(span);
			int flags = spantext.getSpanFlags(span);

			if (span instanceof URLSpan) {
				URLSpan urlSpan = ((URLSpan) span);

				// Addresses starting with http (so https too), mailto: or tel: are kept. Others
				// are made absolute under the site root: /help/fees is appended as is, while
				// fees.html gets a slash put in between.
				if (!urlSpan.getURL().startsWith("http") && !urlSpan.getURL().startsWith("mailto:")
						&& !urlSpan.getURL().startsWith("tel:")) {
					if (urlSpan.getURL().startsWith("/")) {
						urlSpan = new URLSpan(
								"http://www.advisory.example"
										+ urlSpan.getURL());
					} else {
						urlSpan = new URLSpan(
								"http://www.advisory.example/"
										+ urlSpan.getURL());
					}
				}

				((Spannable) spantext).removeSpan(span);
				((Spannable) spantext).setSpan(urlSpan, start, end, flags);
			}
		}
		// Every URLSpan is swapped for one with the same range and flags, whether or not its
		// address changed. The input is changed in place and also returned.
		return spantext;
	}

	/**
	 * Flips the shared search row between gone and visible, and leaves any other state unchanged.
	 * It needs a fragment's onCreateView to have run first, since searchLayout is set there.
	 */
	public static void toggleVisibility() {
		if (searchLayout.getVisibility() == View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
		} else if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		}
	}

}

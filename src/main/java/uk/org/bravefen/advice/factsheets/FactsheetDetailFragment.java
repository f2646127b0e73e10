/*
 * Loads one factsheet from FactsheetDataSource, renders its HTML description with rewritten links,
 * and offers search within the page. onCreate picks the factsheet either by list index or as the
 * first match of a "constraint" query. It stores the title and link in the share fields of the
 * hosting activity, telling the two hosts apart by whether the activity has a factsheet_container
 * view. onCreateView builds the text and the search bar and keeps the detail TextView and search
 * layout in static fields, which the host uses for pinch zoom and toggleVisibility. A search
 * re-renders the description with every match marked and scrolls to the first one.
 */
package uk.org.bravefen.advice.factsheets;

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

/**
 * A fragment representing a single Factsheet detail screen. This fragment is
 * either contained in a {@link FactsheetListActivity} in two-pane mode or a
 * {@link FactsheetDetailActivity}.
 */
public class FactsheetDetailFragment extends SherlockFragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	private static final String TAG = "FactsheetDetailFragment";
	/**
	 * Stays null when the query returns no rows. The view then sets no title and no text.
	 */
	Factsheet mFactsheet;
	/**
	 * Static, and overwritten by each created view, so it refers to the latest fragment's text
	 * view.
	 */
	public static TextView mDetailText;
	private FactsheetDataSource datasource;
	private List<Factsheet> values;
	/**
	 * Scrolled by highlightText. It is taken from this layout if the layout has the container,
	 * otherwise from the activity.
	 */
	ScrollView sv;
	public static LinearLayout searchLayout;
	EditText searchEdit;
	Button searchBtn;
	private static InputMethodManager imm;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FactsheetDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		datasource = new FactsheetDataSource(getActivity());
		datasource.open();

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// A real id is used as an index into the unfiltered list, so it must be below the
			// list's size. The value -1 instead runs the constraint query and takes the first row.
			if (getArguments().getInt(ARG_ITEM_ID) != -1) {
				values = datasource.getAllFactsheets(null);
				if (values.size() > 0) {
					mFactsheet = values.get(getArguments().getInt(ARG_ITEM_ID));
				} else {
					// Nothing is stored locally. mFactsheet stays null, and the share fields keep
					// whatever values they had.
					Toast.makeText(getActivity(), "No factsheet content, please establish a network connection to update from ACME servers", Toast.LENGTH_LONG).show();
				}
			} else {
				values = datasource.getAllFactsheets(getArguments().getString("constraint"));
				if (values.size() > 0) {
					mFactsheet = values.get(0);
				} else {
					Toast.makeText(getActivity(), "No factsheet content, please establish a network connection to update from ACME servers", Toast.LENGTH_LONG).show();
				}
			}
			if (mFactsheet != null) { 
				// A factsheet_container in the host activity marks two-pane mode, so the title and
				// link go to the list activity's share fields instead.
				if (getActivity().findViewById(R.id.factsheet_container) != null) {
					FactsheetListActivity.fsTextToShare = mFactsheet.getTitle();
					FactsheetListActivity.fsLinkToShare = mFactsheet.getLink();
					Log.i(TAG, "fs detail container not null");
				} else {
					FactsheetDetailActivity.fsTextToShare = mFactsheet.getTitle();
					Log.i(TAG, FactsheetDetailActivity.fsTextToShare + " / " + mFactsheet.getTitle());
					FactsheetDetailActivity.fsLinkToShare = mFactsheet.getLink();
				}
			}
			datasource.close();
		} else if(getArguments().containsKey("constraint")) {
			values = datasource.getAllFactsheets(getArguments().getString("constraint"));
			// ARG_ITEM_ID is absent in this branch, and Bundle.getInt then returns 0, so this
			// takes the first matching row.
			mFactsheet = values.get(getArguments().getInt(ARG_ITEM_ID));

			if (getActivity().findViewById(R.id.factsheet_container) != null) {
				FactsheetListActivity.fsTextToShare = mFactsheet.getTitle();
				FactsheetListActivity.fsLinkToShare = mFactsheet.getLink();
				Log.i(TAG, "fs detail container not null");
			} else {
				FactsheetDetailActivity.fsTextToShare = mFactsheet.getTitle();
				Log.i(TAG, FactsheetDetailActivity.fsTextToShare + " / " + mFactsheet.getTitle());
				FactsheetDetailActivity.fsLinkToShare = mFactsheet.getLink();
			}

			datasource.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_factsheet_detail,
				container, false);
		if (rootView.findViewById(R.id.factsheet_detail_container) != null) {
			sv = (ScrollView) rootView
					.findViewById(R.id.factsheet_detail_container);
		} else if (getActivity().findViewById(R.id.factsheet_detail_container) != null) {
			sv = (ScrollView) getActivity().findViewById(
					R.id.factsheet_detail_container);
		}
		searchLayout = (LinearLayout) rootView.findViewById(R.id.detail_search_layout);
		// Stays hidden until the Search menu item calls toggleVisibility.
		searchLayout.setVisibility(View.GONE);
		searchEdit = (EditText) rootView.findViewById(R.id.detail_search_text);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchBtn = (Button) rootView.findViewById(R.id.detail_search_btn);
		mDetailText = (TextView) rootView
				.findViewById(R.id.factsheet_detail);
		
		if (mFactsheet != null) {
			// Show the Factsheet content as text in a TextView.
			getSherlockActivity().setTitle(mFactsheet.getTitle());
			((TextView) rootView.findViewById(R.id.factsheet_detail_title))
					.setText(mFactsheet.getTitle());
			// CustomTagHandler receives the tags Html.fromHtml does not handle itself. The
			// resulting relative links are made absolute, and LinkMovementMethod makes them
			// clickable.
			mDetailText.setText(correctLinkPaths(Html.fromHtml(mFactsheet.getDescription(), null, new CustomTagHandler())));
			mDetailText.setMovementMethod(LinkMovementMethod.getInstance());
		}
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
					// The keyboard is asked to hide first, and the search runs 500 ms later on the
					// main thread. An empty or whitespace-only term does nothing.
					imm.hideSoftInputFromWindow(FactsheetDetailFragment.this.getView().getWindowToken(), 0);
						Handler handler = new Handler();
					    handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								String term = searchEdit.getText().toString().trim();
								if(term.equals("") || term.equals(null)) {
									return;
								} else {
									highlightText(mDetailText, term);
								}
							}
					    }, 500);
	
			}

		});
		return rootView;
	}
	
	public void highlightText(TextView textView, String searchString) {
		try {
			// The offset is into the rendered text, so it gives the line where the match appears.
			String textToSearch = mFactsheet.getDescription();
			int height, noLines;
			noLines = textView.getLayout().getLineCount();
			// Only the first case-insensitive match decides where to scroll. If nothing matches,
			// the text stays as it was and a toast is shown.
			int offset = textView.getText().toString().toLowerCase().indexOf(searchString.toLowerCase());
			if (offset == -1) {
				Toast.makeText(getActivity(), "Could not find the search term \"" + searchString.toLowerCase() + "\" in this article", Toast.LENGTH_LONG).show();
				return;
			}
			final int line = textView.getLayout().getLineForOffset(offset);
			// The description is encoded as UTF-8 and decoded with the platform default charset,
			// which is UTF-8 on Android, so actualdata holds the same text. Each search starts
			// from the raw description, so earlier highlights are dropped.
			InputStream fin = new ByteArrayInputStream(textToSearch.getBytes("UTF-8"));

			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			String actualdata = new String(buffer);

			// Wrap every case-insensitive match of the literal search term outside a tag in a red
			// bold tag
			String withHighLightedText = actualdata.replaceAll("(?i)" + Pattern.quote(searchString) + "(?![^<]*>)", "<font color='red'><b>$0</b></font>");
			textView.setText(correctLinkPaths(Html.fromHtml(withHighLightedText, null, new CustomTagHandler())), TextView.BufferType.SPANNABLE);
			float percentage = (float) (line - 5) / noLines;
			height = textView.getHeight();
					final int scrollHeight = height;
					final float marginPercentage = percentage;
					// Posted, so the scroll runs in a later message on the main thread rather than
					// inside this call.
					sv.post(new Runnable() {

						@Override
						public void run() {
							sv.smoothScrollTo(0, (int) (scrollHeight * marginPercentage));
						}

					});
		} catch (Exception ex) {
			// Any failure, such as a text view not yet laid out having no Layout, is only printed,
			// and the search ends.
			ex.printStackTrace();
		}
	}

	/**
	 * Rewrites, in place, every link not starting with "http", "mailto:" or "tel:" to the site
	 * host. "/a" becomes host + "/a", and "a" becomes host + "/a". The input must be Spannable, as
	 * Html.fromHtml returns, or the cast throws.
	 */
	public Spanned correctLinkPaths(Spanned spantext) {
        // Collects spans of every type, but only URLSpans are rewritten.
        Object[] spans = spantext.getSpans(0, spantext.length(), Object.class);
        for(Object span: spans) {
            int start = spantext.getSpanStart(span);
            int end = spantext.getSpanEnd(span);
            int spanflags = spantext.getSpanFlags(span);
            URLSpan linkspan = null;
            // Every URLSpan, changed or not, is removed and set again over the same range with its
            // original flags.
            if(span instanceof URLSpan) {
                linkspan = (URLSpan)span;
                // The "http" prefix test also lets "https" links through unchanged.
                if(!linkspan.getURL().startsWith("http") && !linkspan.getURL().startsWith("mailto:") && !linkspan.getURL().startsWith("tel:")) {
                    if(linkspan.getURL().startsWith("/")) {
                        linkspan = new URLSpan("http://www.acme-helpdesk.example" + linkspan.getURL());
                    } else {
                        linkspan = new URLSpan("http://www.acme-helpdesk.example/" + linkspan.getURL());
                    }
                }
                ((Spannable) spantext).removeSpan(span);
                ((Spannable) spantext).setSpan(linkspan, start, end, spanflags);
            }
        }
        return spantext;
        
	}
	
	public static void toggleVisibility() {
		// Only GONE and VISIBLE are flipped, and any other state is left as it is. This acts on
		// the search bar of the latest created fragment view.
		if(searchLayout.getVisibility()==View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
		} else if(searchLayout.getVisibility()==View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		}
	}
}

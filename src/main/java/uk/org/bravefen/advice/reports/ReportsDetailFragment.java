package uk.org.bravefen.advice.reports;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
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
 * A fragment representing a single item detail screen. This fragment is either
 * contained in a {@link ReportsListActivity} in two-pane mode (on tablets) or a
 * {@link ReportsDetailActivity} on handsets.
 */
public class ReportsDetailFragment extends SherlockFragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	public static final String ARG_CATEGORY = "category";
	Factsheet mReport;
	/**
	 * Static so ReportsDetailActivity's pinch handler can resize it. It holds the view of the most
	 * recently created fragment.
	 */
	static TextView mDetailText;
	private static InputMethodManager imm;
	public static LinearLayout searchLayout;
	Button searchBtn;
	ScrollView sv;
	EditText searchEdit;

	private static final String TAG = "ReportsDetailFragment";
	private FactsheetDataSource datasource;
	private List<Factsheet> values;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ReportsDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		datasource = new FactsheetDataSource(getActivity());
		datasource.open();
		
		int id = getArguments().getInt(ARG_ITEM_ID);
		String category = getArguments().getString(ARG_CATEGORY);
		String constraint = getArguments().getString("constraint");
		Log.i(TAG, "id/cat/constraint = " + id + " / "+category+ " / "+constraint);

		// There are three lookups. With a category, the id indexes that category's list. Without
		// one, an id other than -1 indexes the "%" list. Otherwise the first report matching the
		// search constraint is shown. The id must be a valid index into the list or get throws.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			if (category != null) { // if category was passed
				values = datasource.getAllReports(category,null, false);			
				if (values.size() > 0) {
					mReport = values.get(id);
				}
			}  else if (id != -1) { // if composite or default...
				values = datasource.getAllReports("%",null, false);
				if (values.size() > 0) {
					mReport = values.get(id);
				}
			} else {				// if search term was passed
				values = datasource.getAllReports("%",constraint, false);
				if (values.size() > 0) {
					mReport = values.get(0);
				}
			}

			// mReport stays null when no report matched; the view then shows no title or text.
			if (mReport != null) {
				// Save article text and link in case we need to share it
				if (getActivity().findViewById(R.id.reports_container) != null) {
					ReportsListActivity.reportsTextToShare = mReport.getTitle();
					ReportsListActivity.reportsLinkToShare = mReport.getLink();
				} else {
					ReportsDetailActivity.reportsTextToShare = mReport.getTitle();
					ReportsDetailActivity.reportsLinkToShare = mReport.getLink();
				}
			}
			datasource.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_reports_detail,
				container, false);
		// The scroll container may be in this fragment's layout or in the host activity's.
		if (rootView.findViewById(R.id.reports_detail_container) != null) {
			sv = (ScrollView) rootView.findViewById(R.id.reports_detail_container);
		} else {
			sv = (ScrollView) getActivity().findViewById(R.id.reports_detail_container);			
		}
		searchLayout = (LinearLayout) rootView.findViewById(R.id.reports_detail_search_layout);
		// The search bar starts hidden; the search menu item shows it through toggleVisibility.
		searchLayout.setVisibility(View.GONE);
		searchEdit = (EditText) rootView.findViewById(R.id.reports_detail_search_text);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		searchBtn = (Button) rootView.findViewById(R.id.reports_detail_search_btn);
		mDetailText = ((TextView) rootView.findViewById(R.id.reports_detail));

		if (mReport != null) {
			getSherlockActivity().setTitle(mReport.getTitle());
			TextView tv = ((TextView) rootView.findViewById(R.id.reports_detail_title));    		
    		tv.setText(mReport.getTitle());    		
    		String htmlString = (String.valueOf(mReport.getDescription()));
    		// CustomTagHandler converts tags that Html.fromHtml has no built-in handling for
    		Spannable descriptionText = (Spannable) (Html.fromHtml(htmlString, null, new CustomTagHandler()));
    		descriptionText = (Spannable) correctLinkPaths(descriptionText);
    		// Linkify drops the links a text already has, so it runs on a copy and only the links
    		// it finds are added here.
    		Spannable found = new SpannableString(descriptionText);
    		Linkify.addLinks(found, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    		for (URLSpan link : found.getSpans(0, found.length(), URLSpan.class))
    			descriptionText.setSpan(link, found.getSpanStart(link), found.getSpanEnd(link), 0);
    		mDetailText.setText(descriptionText);
    		mDetailText.setMovementMethod(LinkMovementMethod.getInstance());
		}
				
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				// Waits 500 ms after hiding the keyboard, so highlighting and scrolling run after
				// it has closed.
				Handler handler = new Handler(); 
			    handler.postDelayed(new Runnable() { 
			         public void run() { 
			        	String searchTerm = searchEdit.getText().toString().trim();
			     		if (!searchTerm.equals("") && !searchTerm.equals(null)) {
			     			highlightText(mDetailText,searchTerm);
			     		}
			         } 
			    }, 500);
			}

		});
		
		return rootView;
	}
	
	public void highlightText(TextView desc, String searchText) {
		try 
		{		
			// The line is found from the rendered text; the highlight is added to the description HTML.
			CharSequence text = mReport.getDescription();
			int lines = desc.getLayout().getLineCount();		    
		    
		    int ofs = desc.getText().toString().toLowerCase().indexOf(searchText.toLowerCase());
		    
		    if (ofs == -1) // if search term doesn't exist...
		    {
		    	Toast.makeText(getActivity(), "Could not find the search term \""+searchText.toLowerCase()+"\" in this article", Toast.LENGTH_LONG).show();
		    	return;
		    }

		    int line = desc.getLayout().getLineForOffset(ofs);

		    InputStream fin = new ByteArrayInputStream(text.toString().getBytes("UTF-8"));
	        byte[] buffer = new byte[fin.available()];
	        fin.read(buffer);
	        String actualdata = new String(buffer);	        
		    // Pattern.quote makes regex characters in the search term literal, (?i) ignores case,
		    // the lookahead skips matches inside a tag, and $0 keeps each match's own casing inside
		    // the red bold tags.
		    String withHighLightedText = actualdata.replaceAll("(?i)"+Pattern.quote(searchText)+"(?![^<]*>)", "<font color='red'><b>$0</b></font>");
		    // The text is rebuilt from HTML, so links are fixed again here.
		    desc.setText(correctLinkPaths(Html.fromHtml(withHighLightedText, null, new CustomTagHandler())), TextView.BufferType.SPANNABLE);
		
		    final float percentage = (((float)(line)-5)/lines);
		    final int height = desc.getHeight();
		    // Posted so the scroll runs on a later pass of the UI thread, after setText.
		    sv.post(new Runnable() {
		      @Override
		      public void run()
		      {
		        sv.smoothScrollTo(0, (int) (height*percentage));
		      }
		    });

		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public Spanned correctLinkPaths(Spanned spantext) {		
        Object[] spans = spantext.getSpans(0, spantext.length(), Object.class);

        for(Object span : spans) {
            int start = spantext.getSpanStart(span);
            int end = spantext.getSpanEnd(span);
            int flags = spantext.getSpanFlags(span);

            URLSpan urlSpan;
            if (span instanceof URLSpan) {
            	urlSpan = (URLSpan)span;
            	if (!urlSpan.getURL().startsWith("http") && !urlSpan.getURL().startsWith("mailto:") && !urlSpan.getURL().startsWith("tel:")) {
            		if (urlSpan.getURL().startsWith("/")) {
            			urlSpan = new URLSpan("http://www.advice-site.example"+urlSpan.getURL());
            		} else {
            			urlSpan = new URLSpan("http://www.advice-site.example/"+urlSpan.getURL());            			
            		}
            	}
                // clear old link
                ((Spannable) spantext).removeSpan(span);

                // set the new link
                ((Spannable) spantext).setSpan(urlSpan, start, end, flags);
            }
        }
		return (spantext);
	}


	public static void toggleVisibility() {
		// An INVISIBLE layout is left unchanged. onCreateView must have run first so that
		// searchLayout is set.
		if (searchLayout.getVisibility() == View.GONE) {
			searchLayout.setVisibility(View.VISIBLE);
		} else if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		}		
		
	}
}

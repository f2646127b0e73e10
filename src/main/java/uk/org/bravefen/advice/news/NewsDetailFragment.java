package uk.org.bravefen.advice.news;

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
 * A fragment representing a single News detail screen. This fragment is either
 * contained in a {@link NewsListActivity} in two-pane mode (on tablets) or a
 * {@link NewsDetailActivity} on handsets.
 */
public class NewsDetailFragment extends SherlockFragment {
	private static final String TAG = "NewsDetailFragment";
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";
	ScrollView sv;
	EditText searchEdit;
	Button searchBtn;
	/**
	 * Static so NewsDetailActivity can resize it. It holds the view from the most recent
	 * onCreateView.
	 */
	static TextView mDetailText;
	private static InputMethodManager imm;
	
	public static LinearLayout searchLayout;

	/**
	 * The News this fragment is presenting.
	 */
	Factsheet mNewsItem;
	private FactsheetDataSource datasource;
	private List<Factsheet> values;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public NewsDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);

		datasource = new FactsheetDataSource(getActivity());

		datasource.open();

		// An id other than -1 is a 0-based index into the full news list and must be below its
		// size. -1 means take the first item matching "constraint".
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the News specified by the fragment
			// arguments.
			if (getArguments().getInt(ARG_ITEM_ID) != -1) {
				values = datasource.getAllNews(null);

				// at multi-pane if there are no factsheets there will be no
				// values to draw from
				if (values.size() > 0) {
					mNewsItem = values.get(getArguments().getInt(ARG_ITEM_ID));
				}
			} else // will be a constrained search result and have been passed a
					// constraint.
			{
				values = datasource
						.getAllNews(getArguments().getString("constraint"));
				if (values.size() > 0)
					mNewsItem = values.get(0);
			}
			if(mNewsItem != null) {
				// A news_container in the activity layout means two-pane, so share text goes to
				// NewsListActivity. Otherwise it goes to NewsDetailActivity.
				if(getActivity().findViewById(R.id.news_container)!= null) {
					NewsListActivity.newsTextToShare = mNewsItem.getTitle();
					NewsListActivity.newsLinkToShare = mNewsItem.getLink();
				}
				else
				{
					NewsDetailActivity.newsTextToShare = mNewsItem.getTitle();
					NewsDetailActivity.newsLinkToShare = mNewsItem.getLink();
				}
			}
			datasource.close();
		} else if (getArguments().containsKey("constraint")) {
			values = datasource.getAllNews(getArguments().getString("constraint"));
			mNewsItem = values.get(getArguments().getInt(ARG_ITEM_ID));
			if(getActivity().findViewById(R.id.news_container)!= null) {
				NewsListActivity.newsTextToShare = mNewsItem.getTitle();
				NewsListActivity.newsLinkToShare = mNewsItem.getLink();
				Log.i(TAG, "news detail container not null");
			}
			else
			{
				NewsDetailActivity.newsTextToShare = mNewsItem.getTitle();
				Log.i(TAG, NewsDetailActivity.newsTextToShare+" / "+mNewsItem.getTitle());
				NewsDetailActivity.newsLinkToShare = mNewsItem.getLink();

			}
			datasource.close();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news_detail,
				container, false);
		
		// Takes the scroll view from the inflated layout if it is there, otherwise from the
		// activity's layout.
		if(rootView.findViewById(R.id.news_detail_container)!= null) {
			sv = (ScrollView) rootView.findViewById(R.id.news_detail_container);
		}
		else
		{
			sv = (ScrollView)getActivity().findViewById(R.id.news_detail_container);
		}
		
		searchLayout = (LinearLayout) rootView.findViewById(R.id.news_detail_search_layout);
		// The search bar starts hidden. toggleVisibility shows it.
		searchLayout.setVisibility(View.GONE);
		
		searchEdit = (EditText) rootView.findViewById(R.id.news_detail_search_text);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		searchBtn = (Button) rootView.findViewById(R.id.news_detail_search_btn);
		mDetailText = ((TextView) rootView.findViewById(R.id.news_detail) );
		
		if (mNewsItem != null) {
			getSherlockActivity().setTitle(mNewsItem.getTitle());
			
			
			((TextView) rootView.findViewById(R.id.news_detail_title)).setText(mNewsItem
					.getTitle());


	        // The cast relies on Html.fromHtml returning a mutable span. correctLinkPaths also
	        // casts its input to Spannable when replacing spans.
	        Spannable descriptionText = (Spannable) Html.fromHtml(
	        	    String.valueOf(mNewsItem
	        	.getDescription()), null, new CustomTagHandler());
        
	        Spannable linkedText = (Spannable) correctLinkPaths(descriptionText);
	        
	        // Runs after relative links are rewritten, adding web, email and phone links found in
	        // the plain text. Linkify drops the links a text already has, so it runs on a copy and
	        // only the links it finds are added here.
	        Spannable found = new SpannableString(linkedText);
	        Linkify.addLinks(found, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
	        for (URLSpan link : found.getSpans(0, found.length(), URLSpan.class))
	        	linkedText.setSpan(link, found.getSpanStart(link), found.getSpanEnd(link), 0);
	        
	        mDetailText.setText(linkedText);
	        // Without LinkMovementMethod, links are drawn but do not respond to taps.
	        mDetailText.setMovementMethod(LinkMovementMethod.getInstance());

		}
		
		// hide the keyboard, then highlight the search term once it has gone
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
				Handler handler = new Handler();
				// The 500 ms delay lets the keyboard close and the layout settle before line
				// positions are measured.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
		        		String searchText = searchEdit.getText().toString().trim();
		        		
		        		if(!searchText.equals("") && !searchText.equals(null))
		        		{
		        			highlightText(mDetailText, searchText);
		        		}
					}

				}, 500);

			}
		});
		return rootView;
	}
	
	public void highlightText(TextView textView, String searchString) {
		try {
			String descriptionReplacement = mNewsItem.getDescription();
			// getLayout() is null until the view has been laid out. The resulting exception is
			// caught below.
			int noLines = textView.getLayout().getLineCount();

			
			
			// The offset is found in the displayed text, so it maps to the line where the match
			// appears.
			int offset = textView.getText().toString().toLowerCase().indexOf(searchString.toLowerCase());
			if (offset == -1) {
				Toast.makeText(getActivity(), "Could not find the search term \"" + searchString.toLowerCase() + "\" in this article", Toast.LENGTH_LONG).show();
				return;
			}
			
			int line = textView.getLayout().getLineForOffset(offset);

			InputStream fin = new ByteArrayInputStream(descriptionReplacement.getBytes("UTF-8"));

			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			String actualdata = new String(buffer);

			// wrap every case insensitive match outside a tag in HTML font tags
			String withHighLightedText = actualdata.replaceAll("(?i)"
					+ Pattern.quote(searchString) + "(?![^<]*>)",
					"<font color='red'><b>$0</b></font>");

			// next 2 lines convert the HTML back to styled text
			Spanned highLightedSpan = Html.fromHtml(withHighLightedText, null,
					new CustomTagHandler());

			Spanned linkedText = correctLinkPaths(highLightedSpan);

			textView.setText(linkedText,
					TextView.BufferType.SPANNABLE);
			float percentage = (float) (line - 5)/(float) noLines;
			int height = textView.getHeight();
			// Posted so the scroll runs after the new text has been laid out.
			sv.post(new Runnable() {
			    public void run() {
			        sv.smoothScrollTo(0, (int) (height * percentage));
			    }
			});
			} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public Spanned correctLinkPaths(Spanned spantext) {
		
		Object[] spans = spantext.getSpans(0, spantext.length(), Object.class);
		for (Object span : spans)
		{
		    int start = spantext.getSpanStart(span);
		    int end = spantext.getSpanEnd(span);
		 
		    int flags = spantext.getSpanFlags(span);
	 
		    if (span instanceof URLSpan)
		    {
		        URLSpan urlSpan = (URLSpan)span;
		     
		        // Any URL not starting with "http", "mailto:" or "tel:" gets the site's base address
		        // prepended, so "/a" becomes base plus "/a". A path without a slash gets one.
		        if (!urlSpan.getURL().startsWith("http") && !urlSpan.getURL().startsWith("mailto:") && !urlSpan.getURL().startsWith("tel:"))
		        {
		            if (urlSpan.getURL().startsWith("/"))
		            {
		                urlSpan = new URLSpan("http://www.advice-site.example"+urlSpan.getURL());
		            } else {
		                urlSpan = new URLSpan("http://www.advice-site.example/"+urlSpan.getURL());
		            }
		        }
		      
		        ((Spannable)spantext).removeSpan(span);
		        ((Spannable)spantext).setSpan(urlSpan, start, end, flags);
		    }
		}
		    // Returns the same object, changed in place. Each URLSpan keeps its start, end and
		    // flags.
		    return spantext;
	}
	
	public static void toggleVisibility() {
        // Only GONE and VISIBLE are toggled. INVISIBLE is left as it is. onCreateView must have
        // run first.
        if(searchLayout.getVisibility() == View.GONE) 
        {        
        	searchLayout.setVisibility(View.VISIBLE);
        }
        else if(searchLayout.getVisibility() == View.VISIBLE) {
        	searchLayout.setVisibility(View.GONE);
        }
	}
}

package uk.org.bravefen.advice;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.List;

import uk.org.bravefen.advice.content.Factsheet;
import uk.org.bravefen.advice.factsheets.FactsheetListActivity;
import uk.org.bravefen.advice.news.NewsDetailActivity;
import uk.org.bravefen.advice.news.NewsListActivity;

/** 
 * Receives search intents, either from the search button or from a
 * selected suggestion, and forwards the query to the matching
 * factsheet or news screen.
 */

public class NewsSearchableActivity extends Activity {

	private static String TAG = "NewsSearchableActivity";
	
	public static String SOURCE = "source";

	/**
	 * Source codes: -1 is a typed search, and 0 and 1 are suggestions whose data names factsheets
	 * or news.
	 */
	private static int OKBUTTON = -1;
	private static int FACTSHEETS = 0;
	private static int NEWS = 1;
	ArrayAdapter<Factsheet> adapter;

	// This class allows you to access the data base
	private FactsheetDataSource datasource;
	
	List<Factsheet> values;
	/**
	 * This defaults to 0 (FACTSHEETS). A suggestion URI containing neither word goes to
	 * factsheets, and one containing both goes to news, which is checked second.
	 */
	private int searchSource;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // appData is only logged and plays no part in routing.
	    Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
	    if (appData != null) {
	    	boolean source = appData.getBoolean(SOURCE);
	    	Log.i(TAG, "source = "+source+appData.toString());
	    }
	    
	    Intent intent = getIntent();
	    
	    //Search from the search button 
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		    String query = intent.getStringExtra(SearchManager.QUERY);
		    Log.i(TAG, query);
		    searchSource = OKBUTTON;
		    returnSelectedSearch(query, searchSource);
	    }
	    
	    //Search from suggestion search
	    else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	    	Uri data = intent.getData();
	    	Log.i(TAG, data.getEncodedPath()+" / "+data.getEncodedAuthority());
	    	if(data.toString().contains("factsheets")){
	    		searchSource = FACTSHEETS;
	    	}
	    	if(data.toString().contains("news")){
	    		searchSource = NEWS;
	    	}
	    	returnSelectedSearch(data.getLastPathSegment(), searchSource);
	    }
	}
	
	private void returnSelectedSearch(String lastPathSegment, int source) {
		Log.i(TAG, lastPathSegment);
		//FACTSHEETS source is 0 from the suggestion provider
    	if(source == FACTSHEETS){
            Intent intent = new Intent(this, FactsheetListActivity.class);
            intent.putExtra("constraint", lastPathSegment);
            startActivity(intent);
            finish();
    	} 
    	//NEWS source is 1 from the suggestion provider
    	else if (source==NEWS) {
    		Boolean isTablet = getResources().getBoolean(R.bool.tablet_layout);
    		Log.i(TAG, "istablet = "+isTablet);
    		Intent intent;
        	// Tablets open the news list and phones the news detail screen; both receive the text
        	// as "constraint".
        	if(isTablet){
        		intent = new Intent(this, NewsListActivity.class);	
        	}else{
        		intent = new Intent(this, NewsDetailActivity.class);
        	}
        	intent.putExtra("constraint", lastPathSegment);
        	startActivity(intent);
        	finish();		
    	}
    	//OKBUTTON source is -1 from the search button
    	else if (source==OKBUTTON) {
    		// Typed searches always open the news list.
    		Intent intent = new Intent(this, NewsListActivity.class);	
			intent.putExtra("constraint", lastPathSegment);
    		startActivity(intent);
        	finish();
		}
	}
}

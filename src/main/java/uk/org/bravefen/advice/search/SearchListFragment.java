/*
 * Shows search results drawn from FactsheetDataSource, or forwards a chosen search suggestion to
 * the matching content screen. onActivityCreated reads the launching intent. A typed query filters
 * an ArrayAdapter over all content in this list and, in a two-pane layout, shows the first match
 * in a SearchDetailFragment. A view intent is routed by its URI to the factsheets, news or reports
 * screens through returnSelectedSearch, which then finishes the host activity. List clicks store
 * the clicked title in the static constraint and pass the item's id to the host's Callbacks, and
 * sortTitles reorders the shared values list by title or publication date.
 */
package uk.org.bravefen.advice.search;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.Factsheet;
import uk.org.bravefen.advice.content.SortOrder;
import uk.org.bravefen.advice.factsheets.FactsheetDetailActivity;
import uk.org.bravefen.advice.factsheets.FactsheetListActivity;
import uk.org.bravefen.advice.news.NewsDetailActivity;
import uk.org.bravefen.advice.news.NewsListActivity;
import uk.org.bravefen.advice.reports.ReportsDetailActivity;
import uk.org.bravefen.advice.reports.ReportsListActivity;

public class SearchListFragment extends SherlockListFragment {
   
    /**
     * Bundle key under which onSaveInstanceState stores mActivatedPosition and onViewCreated reads
     * it back.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String TAG = "SearchListFragment";
    /**
     * Static, so it keeps the most recently clicked title across instances of this fragment;
     * onListItemClick writes it.
     */
    public static String constraint;
    /**
     * Routing codes for returnSelectedSearch: -1 means the typed query is shown in this list,
     * while 0 to 2 pick the section a suggestion link opens.
     */
    private static int OKBUTTON = -1;
    private static int FACTSHEETS = 0;
    private static int NEWS = 1;
    private static int REPORTS = 2;

    static LinearLayout sortBar;
    private FactsheetDataSource datasource;
    private List<Factsheet> values;
    private ArrayAdapter<Factsheet> adapter;

    private int sortOrder;
    private String category;
    /**
     * Set only on the ACTION_SEARCH path; its non-null value is what enables the filter-and-detail
     * step at the end of onActivityCreated.
     */
    private String query;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = dashSearchCallbacks;

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = 1;
    /**
     * Being an int field it starts at 0, which equals FACTSHEETS, so a view URI naming no known
     * section is routed to factsheets.
     */
    private int searchSource;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        public void setTwoPane(Boolean isTwoPane);
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(int id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks dashSearchCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int id) {
        }

		@Override
		public void setTwoPane(Boolean isTwoPane) {
		}
    };

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public SearchListFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // Kept so onListItemClick can report selections to the host; onDetach swaps it back to the
        // do-nothing implementation.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent intent = getActivity().getIntent();
        
        Log.i(TAG, "intent contents = " + intent.describeContents());
        
        sortOrder = SortOrder.notSet;

        // The list shows this view whenever the adapter has no rows, including after a filter that
        // matches nothing.
        TextView emptyText = (TextView) getActivity().findViewById(android.R.id.empty);
        getListView().setEmptyView(emptyText);

        datasource = new FactsheetDataSource(getActivity());

        // The data source is opened before getAllContent is called on either intent path.
        datasource.open();
        
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {

                query = intent.getStringExtra(SearchManager.QUERY);
                query=query.trim();
                category = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
                values = datasource.getAllContent(null, null, true);
                // ArrayAdapter renders each Factsheet with its toString() and its default filter
                // matches against that same text.
                adapter = new ArrayAdapter<Factsheet>(getActivity(), R.layout.factsheet_list_item_activated_tyrell, values);
                searchSource=OKBUTTON;
                // Filters the adapter by the trimmed query and attaches it to the list; the block
                // at the end of this method filters again to learn the match count.
                returnSelectedSearch(query, searchSource);
               } 
            
            else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            	
            
            	Uri data = intent.getData();
            	
            	Log.i(TAG, data.getEncodedPath()+" / "+data.getEncodedAuthority());
                category = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
                values = datasource.getAllContent(null, null, true);
                adapter = new ArrayAdapter<Factsheet>(getActivity(), R.layout.factsheet_list_item_activated_tyrell, values);
                Log.i(TAG, "category = " + category);
            	// The checks run in order and a later match overrides an earlier one, so a URI
            	// containing both "news" and "reports" is routed to REPORTS.
            	if (data.toString().contains("factsheets")) searchSource=FACTSHEETS;
            	if (data.toString().contains("news")) searchSource=NEWS;
            	if (data.toString().contains("reports")) searchSource=REPORTS;
            	
            	
                // The text after the final slash of the URI path becomes the constraint passed to
                // the target screen.
                returnSelectedSearch(data.getLastPathSegment().trim(), searchSource);
            	
            
            
            }
            if(query != null){
            	// Filtering runs asynchronously, so the detail pane is only built in the listener,
            	// once getCount reflects the filtered rows.
            	adapter.getFilter().filter(query,
        				new Filter.FilterListener() {
        					@Override
        					public void onFilterComplete(int count) {
        						// The container exists only in the two-pane layout; on a single
        						// pane nothing more happens here.
        						if (getActivity().findViewById(
        								R.id.search_detail_container) != null) {
        							Bundle arguments = new Bundle();
        							// With zero matches the detail fragment receives an empty
        							// arguments bundle and no constraint.
        							if (adapter.getCount() > 0)
        								arguments.putString(
        										"constraint",	adapter.getItem(0).getTitle()
        												);
        							SearchDetailFragment fragment = new SearchDetailFragment();
        							fragment.setArguments(arguments);
        							// replace rather than add, so each completed filter swaps the
        							// detail pane instead of stacking fragments.
        							getFragmentManager()
        									.beginTransaction()
        									.replace(R.id.search_detail_container,
        											fragment).commit();
        						} 
        					   }
        			});
  }
}

	
	private void returnSelectedSearch(String q, int source){
		
		// Trimmed again so callers need not trim; the URI segment and the query both pass through
		// here.
		q=q.trim();
		if (source==FACTSHEETS){
        	Intent intent = null;
    		// In two-pane mode the list activity is opened so it can show master and detail
    		// together; otherwise the detail screen is opened directly.
    		if (getActivity().findViewById(R.id.search_detail_container) != null){
    			// on a tablet, we can show the results in the master-detail activity
    			 Log.i(TAG, "tablet layout");
    			 intent = new Intent(getActivity(), FactsheetListActivity.class);
    		}
            else {
            	intent = new Intent(getActivity(), FactsheetDetailActivity.class);
            }
    	    intent.putExtra("constraint", q);	
    		// Finishing the host right after starting the target keeps the search screen out of
    		// the back stack.
    		startActivity(intent);		
    		(getActivity()).finish();	
        	}

		else if (source==NEWS){
        	Intent intent = null;
    		if (getActivity().findViewById(R.id.search_detail_container) != null){
    			// on a tablet, we can show the results in the master-detail activity
    			 Log.i(TAG, "tablet layout");
    			 intent = new Intent(getActivity(), NewsListActivity.class);
    		}
            else {
            	Log.i(TAG, "phone layout");
            	intent = new Intent(getActivity(), NewsDetailActivity.class);
            }
    	    intent.putExtra("constraint", q);	
    		startActivity(intent);		
    		(getActivity()).finish();	
        	}
		
		else if (source==REPORTS){
        	Intent intent = null;
    		if (getActivity().findViewById(R.id.search_detail_container) != null){
    			// on a tablet, we can show the results in the master-detail activity
    			 intent = new Intent(getActivity(), ReportsListActivity.class);
    		}
            else {
            	intent = new Intent(getActivity(), ReportsDetailActivity.class);
            }
    	    intent.putExtra("constraint", q);
    		startActivity(intent);		
    		(getActivity()).finish();	
        	}
		
		else if (source==OKBUTTON){
			
			// The typed-query case stays in this fragment: the adapter is filtered and shown here
			// instead of opening another screen.
			adapter.getFilter().filter(q);
			setListAdapter(adapter);
    		}
	}
	
	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(adapter);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the highlighted row only if a position was saved, that is, one other than
            // INVALID_POSITION.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
         Log.i(TAG,"onListItemClick " +position
                 + " title = " +adapter.getItem(position).getTitle()+"values size = " +values.size());
        

        // The title is recorded before notifying the host, so the host can already read constraint
        // inside onItemSelected.
        constraint= adapter.getItem(position).getTitle();
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
         mCallbacks.onItemSelected((int) adapter.getItem(position).getId());
    }
    
    

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = dashSearchCallbacks;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.

        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
           Log.i(TAG, "setActivatedPosition is INVALID");
            // On INVALID_POSITION the previously activated row is unchecked, so no row stays
            // highlighted.
            getListView().setItemChecked(mActivatedPosition, false);
            
        } else {
            Log.i(TAG, "setActivatedPosition is " + position);
            getListView().setItemChecked(position, true);
         }

        // Stored even when invalid, which makes onSaveInstanceState skip saving it.
        mActivatedPosition = position;
        
    }

  /**
   * The parameter shadows the sortOrder field, so the field is left unchanged. Values is sorted in
   * place and notifyDataSetChanged makes the list redraw. A value matching none of the four cases
   * leaves the list and adapter untouched.
   */
  public void sortTitles(int sortOrder){
	  
	  switch(sortOrder){
	  case SortOrder.alpha_ABC:
		  Collections.sort(values, new Comparator<Factsheet>() {
			  @Override
			  public int compare(Factsheet fs1, Factsheet fs2) {
				  // Case-insensitive ascending by title, so "apple" sorts before "Banana".
				  return fs1.getTitle().compareToIgnoreCase(fs2.getTitle());
			  }
		  });//end of sort
		  adapter.notifyDataSetChanged(); 
       break;
      
       case SortOrder.alpha_CBA:
 		  Collections.sort(values, new Comparator<Factsheet>() {
 			  @Override
 			  public int compare(Factsheet fs1, Factsheet fs2) {
 				  // Same comparison with the arguments swapped, giving descending title order.
 				  return fs2.getTitle().compareToIgnoreCase(fs1.getTitle());
 			  }
 		  });//end of sort
 		 adapter.notifyDataSetChanged(); 
       
       break;
       
       case SortOrder.numeric_123:
    	   Collections.sort(values, new Comparator<Factsheet>() {
    		   @Override
    		   public int compare(Factsheet fs1, Factsheet fs2) {
    			// The last 11 characters are cut off and the rest must match "EEE, dd MMM yyyy";
    			// for example, a 27-character pubDate keeps its first 16 characters, the exact
    			// length of that pattern with three-letter day and month names.
    			String date1Str= fs1.getPubDate().substring(0, (fs1.getPubDate()).length() - 11);
    			String date2Str= fs2.getPubDate().substring(0, (fs2.getPubDate()).length() - 11); 
    			Date pubDate1 = null;
    			Date pubDate2 = null;
    			// Day and month names are parsed in the device's default locale, since no Locale
    			// is given.
    			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy");
    	   		try {
    					 pubDate1 = formatter.parse(date1Str);
    					 pubDate2 = formatter.parse(date2Str);
    				} catch (ParseException e) {
    					// A parse failure is only printed; the comparison still runs on whatever
    					// dates were set.
    					e.printStackTrace();
    				}
    				
    	       		
    		   		
    		    // Older publication dates come first.
    		    return pubDate1.compareTo(pubDate2);
    		   }
    	   });//end of sort
    	   adapter.notifyDataSetChanged();
       
       break;
       
       case SortOrder.numeric_321:
    	   Collections.sort(values, new Comparator<Factsheet>() {
    		   @Override
    		   public int compare(Factsheet fs1, Factsheet fs2) {
    			String date1Str= fs1.getPubDate().substring(0, (fs1.getPubDate()).length() - 11);
    			String date2Str= fs2.getPubDate().substring(0, (fs2.getPubDate()).length() - 11); 
    			Date pubDate1 = null;
    			Date pubDate2 = null;
    			SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy");
    	   		try {
    					 pubDate1 = formatter.parse(date1Str);
    					 pubDate2 = formatter.parse(date2Str);
    				} catch (ParseException e) {
    					e.printStackTrace();
    				}
    		   		
    		    // Arguments swapped relative to numeric_123, so the newest publication date comes
    		    // first.
    		    return pubDate2.compareTo(pubDate1);
    		   }
    	   });//end of newest sort
    	  
    	   adapter.notifyDataSetChanged();
    	   
    	   break;
       
       
	  
	  }
		  
	  
	  
  }
    
}

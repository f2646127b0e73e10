package uk.org.bravefen.advice.factsheets;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.Factsheet;
import uk.org.bravefen.advice.content.SortOrder;

/**
 * A list fragment representing a list of Factsheets. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link FactsheetDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FactsheetListFragment extends SherlockListFragment {
	static LinearLayout sortBar;
	
	private String constraint;
	private int sortOrder;
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	
	private static final String TAG = "FactsheetListFragment";
    private ArrayAdapter<Factsheet> adapter;
    public List<Factsheet> values;
    
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int position);

		
		public void setTwoPane(Boolean setTwoPane);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks factsheetCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int position) {
		}

		@Override
		public void setTwoPane(Boolean isTwoPane) {
			
		}
	};
	private FactsheetDataSource datasource;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = factsheetCallbacks;


	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FactsheetListFragment() {
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	    // Reads the extras of the hosting activity's intent, not fragment arguments. A
	    // "constraint" extra makes onActivityCreated filter the list.
	    Bundle bundle = this.getActivity().getIntent().getExtras();
	    sortOrder = SortOrder.notSet;
		constraint = null;
		if(bundle != null) {
			constraint = bundle.getString("constraint");
		}

		
		Log.i(TAG, "constraint = "+constraint);
		
		
		// The source is opened only for this single query and is closed straight after. Passing
		// null loads every factsheet, unfiltered.
		datasource  = new FactsheetDataSource(super.getActivity());
		    
		datasource.open();
		  values = datasource.getAllFactsheets(null);
		
		datasource.close();
		 		
        // The adapter is given the same values list. sortTitles sorts through the adapter, so
        // the rows it shows are reordered, filtered or not.
        adapter = new ArrayAdapter<Factsheet>(super.getActivity(),
                R.layout.factsheet_list_item_activated_tyrell, values);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The empty view comes from the activity's layout. It is shown when the adapter has no
		// rows, for example when the constraint matches nothing.
		getListView().setEmptyView(
				    super.getActivity().findViewById(android.R.id.empty));

		if(constraint != null) {
		
			// ArrayAdapter filters on each Factsheet's toString() and publishes the result
			// asynchronously. The detail pane is replaced only once filtering has finished.
			adapter.getFilter().filter(constraint, new Filter.FilterListener() {
	            
				@Override
				public void onFilterComplete(int arg0) {
					
					// values may contain no entries
		                //check to see if the  multi pane Detail View Container exists and if it does replace the Detail Fragment
				
			
						if(getActivity().findViewById(R.id.factsheet_detail_container) != null) {
				            // Runs only in two-pane layouts, where the detail container exists.
				            // The detail pane shows the first match.
				            Bundle arguments = new Bundle();
				            // With no matches, the arguments get no "item_id". The id is turned
				            // into a 0-based position: factsheet id 1 becomes 0.
				            if(adapter.getCount() > 0) 
				            	arguments.putInt(FactsheetDetailFragment.ARG_ITEM_ID, (int) adapter.getItem(0).getId() - 1);
				   
				            FactsheetDetailFragment fragment = new FactsheetDetailFragment();
				            fragment.setArguments(arguments);
				            getFragmentManager().beginTransaction()
				                    .replace(R.id.factsheet_detail_container, fragment).commit();
				        }
				}
	        });
		}
	}
 
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG, view.toString());
		// Restore the previously serialized activated item position.
		setListAdapter(adapter);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			
			Log.i("FactsheetListFragment OnViewCreated", String.valueOf(savedInstanceState.getInt(STATE_ACTIVATED_POSITION)));
			
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
	
		Log.i(TAG, "onListItemClick " + position + " title = "
				+ adapter.getItem(position).getTitle());
			// Passes the factsheet's id rather than the row position. The selection therefore
			// names the item itself, whatever the current sort or filter.
			mCallbacks.onItemSelected((int) adapter.getItem(position).getId());
	}

@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = factsheetCallbacks;
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved until a row has been activated.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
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
			// Unchecks the row that was previously activated, since INVALID_POSITION cannot itself
			// be checked.
			getListView().setItemChecked(mActivatedPosition, false);
		}
		else {
			Log.i(TAG, "setActivatedPosition is "+position);
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
    /**
     * Codes: 0 is title A to Z, 1 is title Z to A, both ignoring case. 2 is publication date
     * oldest first, 3 is newest first. Any other value leaves the order unchanged. The parameter
     * shadows the sortOrder field, which is not updated here.
     */
    public void sortTitles(int sortOrder) {
    	switch (sortOrder) {
    	case SortOrder.alpha_ABC:
    	    adapter.sort(new Comparator<Factsheet>() {
    			@Override  
    			public int compare(Factsheet fs1, Factsheet fs2) {

    				return fs1.getTitle().compareToIgnoreCase(fs2.getTitle());

				}
    		});
    	    adapter.notifyDataSetChanged();
    		break;

    	case SortOrder.alpha_CBA:
    	    adapter.sort(new Comparator<Factsheet>() {
    			@Override  
    			public int compare(Factsheet fs1, Factsheet fs2) {

    				return fs2.getTitle().compareToIgnoreCase(fs1.getTitle());

				}
    		});
    	    adapter.notifyDataSetChanged();
    		break;

    	case SortOrder.numeric_123:
    	    adapter.sort(new Comparator<Factsheet>() {
    			@Override  
    			public int compare(Factsheet fs1, Factsheet fs2) {
    			
    			Date d1 = new Date(0);
    		    Date d2 = new Date(0);
    		    
    		    // Drops the last 11 characters to keep only the day, date and year. A 27-character
    		    // string keeps its first 16, such as "Tue, 05 Mar 2013". A string shorter than 11
    		    // characters throws StringIndexOutOfBoundsException.
    		    String fs1Pubdate = fs1.getPubDate().substring(0, fs1.getPubDate().length() - 11);
    		    String fs2Pubdate = fs2.getPubDate().substring(0, fs2.getPubDate().length() - 11); 
    		    
    		    // Day and month names are read in English, as the feed gives them, whatever the
    		    // device's locale. A date that does not parse counts as the oldest. A new formatter
    		    // is built for every comparison.
    		    SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
    		    
    		    try {
    		    d1 = formatter.parse(fs1Pubdate);
    		    } catch (ParseException e) {
    		    	e.printStackTrace();
    		    }
    		    try {
    		    d2 = formatter.parse(fs2Pubdate);
    		    } catch (ParseException e) {
    		    	e.printStackTrace();
    		    }
    		        
    		  
    			return d1.compareTo(d2);

				}
    		});
    	    adapter.notifyDataSetChanged();
    		break;
    		
    	case SortOrder.numeric_321:
    	    adapter.sort(new Comparator<Factsheet>() {
    			@Override  
    			public int compare(Factsheet fs1, Factsheet fs2) {
    			
    			Date d1 = new Date(0);
    		    Date d2 = new Date(0);
    		    
    		    String fs1Pubdate = fs1.getPubDate().substring(0, fs1.getPubDate().length() - 11);
    		    String fs2Pubdate = fs2.getPubDate().substring(0, fs2.getPubDate().length() - 11); 
    		    
    		    SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
    		    
    		    try {
    		    d1 = formatter.parse(fs1Pubdate);
    		    } catch (ParseException e) {
    		    	e.printStackTrace();
    		    }
    		    try {
    		    d2 = formatter.parse(fs2Pubdate);
    		    } catch (ParseException e) {
    		    	e.printStackTrace();
    		    }
    		        
    		  
    			return d2.compareTo(d1);

				}
    		});
    	    adapter.notifyDataSetChanged();
    		break;

    	
    	default:
    		break;
    	}
    	// A filtered adapter sorts its unfiltered rows, so the filter runs again to show them.
    	if (constraint != null) {
    		adapter.getFilter().filter(constraint);
    	}

    }

    
}

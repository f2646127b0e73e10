package uk.org.bravefen.advice.news;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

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
import uk.org.bravefen.advice.content.MyAdapter;
import uk.org.bravefen.advice.content.SortOrder;

/**
 * A list fragment representing a list of News. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link NewsDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class NewsListFragment extends SherlockListFragment {
    private static final String TAG = "NewsListFragment";
    
    //Variables
    private List<Factsheet> values;
    private FactsheetDataSource datasource;
    private MyAdapter adapter;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callbacks, which receive callbacks of interest.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    //Variable for constraint
    private String constraint;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. 
     */
    public interface Callbacks {
        public void onItemSelected(int id);
        
        public void setTwoPane(Boolean isTwoPane);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        public void onItemSelected(int id) {
        }

        @Override
        public void setTwoPane(Boolean isTwoPane) {
        }
    };

    //Create method
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads any search constraint from the host activity's intent, then loads all stories
        // once. The datasource is closed straight after, so sorting later works only on the
        // adapter's in-memory rows.
        super.onCreate(savedInstanceState);

        //Retrieve any data stored in intent
        Bundle savedIntent = getActivity().getIntent().getExtras();
        constraint = null;
        if (savedIntent != null) {
            //Get the constraint, will be null if no constraint present
            constraint = savedIntent.getString("constraint");   
            Log.i(TAG, "constraint = "+constraint);
        } 
        Log.i(TAG, "constraint = "+constraint);
        // Open the datasource and fetch all News
        datasource = new FactsheetDataSource(getActivity());
        datasource.open();
        values = datasource.getAllNews(null);
        datasource.close();
        adapter = new MyAdapter(getActivity(), values);
    }
    
    //Set the empty view and apply any search constraint to the adapter
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Set the text for the empty list of values
        TextView emptyText = (TextView)getActivity().findViewById(android.R.id.empty);
        getListView().setEmptyView(emptyText);
        //If there is a constraint then filter adapter
        if (constraint != null) {
            adapter.getFilter().filter(constraint, new Filter.FilterListener() {
                public void onFilterComplete(int count) {
                    // Only in two-pane layouts is the first match shown in the detail pane. With
                    // no match the arguments carry no item_id.
                    if (getActivity().findViewById(R.id.news_detail_container) != null) {
                        // Load the selected news item
                        Bundle arguments = new Bundle();	
                        if (adapter.getCount() > 0) {
                            // Uses the same mapping as the activity: the database id minus one.
                            arguments.putInt(NewsDetailFragment.ARG_ITEM_ID, (int) adapter.getItem(0).getId()-1);
                        }
                        NewsDetailFragment fragment = new NewsDetailFragment();
                        fragment.setArguments(arguments);
                        getFragmentManager().beginTransaction()
                        .replace(R.id.news_detail_container, fragment).commit();
                        
                    }
                }
            });
        }
    }
    
    //When the view is created attach the adapter and restore the activated position
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.i(TAG, "count = "+adapter.getCount());
        adapter.notifyDataSetChanged();
        
        setListAdapter(adapter);
        
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time rather than at the first click.
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
            long id) {
        // The activity receives the story's database id, not the list position, so the right story
        // opens after sorting or filtering.
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected((int) adapter.getItem(position).getId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        // INVALID_POSITION unchecks the previously checked row instead of checking a new one.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
    /**
     * Sorts the loaded list in place and refreshes the adapter. The orders are 0 title A–Z and 1
     * title Z–A, both ignoring case, then 2 date oldest first and 3 newest first. Any other value
     * changes nothing.
     */
    public void sortTitles(int sortOrder) {
        switch (sortOrder) {
            case SortOrder.alpha_ABC:
                adapter.sort(new Comparator<Factsheet>() {
                    public int compare(Factsheet fs1, Factsheet fs2) {
                        return fs1.getTitle().compareToIgnoreCase(fs2.getTitle());
                    }});
                adapter.notifyDataSetChanged();
                break;
            case SortOrder.alpha_CBA:
                adapter.sort(new Comparator<Factsheet>() {
                    public int compare(Factsheet fs1, Factsheet fs2) {
                        return fs2.getTitle().compareToIgnoreCase(fs1.getTitle());
                    }});
                adapter.notifyDataSetChanged();
                break;
            case SortOrder.numeric_123:
                adapter.sort(new Comparator<Factsheet>() {
                    public int compare(Factsheet fs1, Factsheet fs2) {
                        Date date1 = new Date(0);
                        Date date2 = new Date(0);
                        // Drops the last 11 characters of each publication date so the rest
                        // matches "EEE, dd MMM yyyy". The time of day plays no part, so stories
                        // from the same day compare equal and keep their previous relative order.
                        String shortDate1 = fs1.getPubDate().substring(0, fs1.getPubDate().length()-11);
                        String shortDate2 = fs2.getPubDate().substring(0, fs2.getPubDate().length()-11);
                        // Day and month names are read in English, as the feed gives them,
                        // whatever the default locale. A date that does not parse counts as the
                        // oldest.
                        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
                        try {
                            date1 = formatter.parse(shortDate1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            date2 = formatter.parse(shortDate2);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }  
                        return date1.compareTo(date2);
                    }});
                 adapter.notifyDataSetChanged();
                break;
            case SortOrder.numeric_321: 
                adapter.sort(new Comparator<Factsheet>() {
                    public int compare(Factsheet fs1, Factsheet fs2) {
                        Date date1 = new Date(0);
                        Date date2 = new Date(0);
                        String shortDate1 = fs1.getPubDate().substring(0, fs1.getPubDate().length()-11);
                        String shortDate2 = fs2.getPubDate().substring(0, fs2.getPubDate().length()-11);
                        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.ENGLISH);
                        try {
                            date1 = formatter.parse(shortDate1);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            date2 = formatter.parse(shortDate2);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }  
                        // Parses the same way as order 2, with the operands swapped to put the
                        // newest first.
                        return date2.compareTo(date1);
                    }});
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

package uk.org.bravefen.advice.reports;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Filter;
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
import uk.org.bravefen.advice.content.ReportsAdapter;
import uk.org.bravefen.advice.content.SortOrder;

/**
 * A list fragment representing a list of FactSheets. This fragment also
 * supports tablet devices by allowing list items to be given an 'activated'
 * state upon selection. This helps indicate which item is currently being
 * viewed in a {@link ReportsDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ReportsListFragment extends SherlockListFragment {

	private static final String TAG = "ReportsListFragment";

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	private ReportsAdapter adapter;

	private FactsheetDataSource datasource;
	private String category, constraint;
	private List<Factsheet> values;
	private String link;
	private String title;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int id);

		/**
		 * Sets boolean values for two-pane display
		 */
		public void setTwoPane(Boolean twoPane);

	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int id) {
		}

		@Override
		public void setTwoPane(Boolean isTwoPane) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ReportsListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reads the parent activity's intent, so it sees the same extras as the activity.
		Bundle extras = getActivity().getIntent().getExtras();

		constraint = null;
		link = null;

		if (extras != null) {
			category = extras.getString("category");
			constraint = extras.getString("constraint");
			link = extras.getString("link");
			Log.i(TAG, "constraint = " + constraint);
			Log.i(TAG, "category = " + category);
		}
		Log.i(TAG, "category = "
				+ category);

		datasource = new FactsheetDataSource(getActivity());
		datasource.open();
		// A category selects that category alone. Without one, "%" is passed in its place, with
		// the constraint if present.
		if (category != null) {
			values = datasource.getAllReports(category, null, false);
		} else if (constraint != null) {
			values = datasource.getAllReports("%", constraint, true);
		} else {
			values = datasource.getAllReports("%", null,
					true);
		}
		Log.i(TAG, "values size = " + values.size());
		Log.i(TAG, "total size = "
				+ datasource.getAllReports("%", null, false).size());

		adapter = new ReportsAdapter(getActivity(), values);
		// On tablets, once filtering ends, the detail pane shows the first match. With no matches,
		// item_id is left out of the arguments.
		if (constraint != null) {
			adapter.getFilter().filter(constraint, new Filter.FilterListener() {
				public void onFilterComplete(int count) {

					// Show results if tablet
					if (getActivity()
							.findViewById(R.id.reports_detail_container) != null) {
						Bundle arguments = new Bundle();

						// First result
						if (adapter.getCount() > 0) {
							// item_id is the row id minus one, e.g. id 5 gives 4.
							arguments.putInt(ReportsDetailFragment.ARG_ITEM_ID,
									(int) adapter.getItem(0).getId() - 1);
						}

						ReportsDetailFragment fragment = new ReportsDetailFragment();
						fragment.setArguments(arguments);
						getFragmentManager().beginTransaction()
								.replace(R.id.reports_detail_container, fragment)
								.commit();
					}
				}
			});
		}
		// values stays in memory after the close; sortTitles reorders the adapter's rows.
		datasource.close();
		setListAdapter(adapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setEmptyView(
				getActivity().findViewById(android.R.id.empty));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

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
		super.onListItemClick(listView, view, position, id);

		Log.i(TAG, "ID = " + id);
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected((int) id);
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
		if (position == ListView.INVALID_POSITION) {
			// INVALID_POSITION unchecks the previously activated item.
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	/*
	 * Sorts the list by title (0 ascending, 1 descending) or by
	 * publication date (2 oldest first, 3 newest first).
	 */
	public void sortTitles(int sortOrder){
		switch (sortOrder){ 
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
					Date date1 = new Date(0);
					Date date2 = new Date(0);
					
					// The last 11 characters of pubDate are dropped, and the rest must match "EEE,
					// dd MMM yyyy" in English, whatever the default locale; a date that does not
					// parse counts as the oldest. Only the day is compared, so same-day reports
					// keep their relative order because the sort is stable.
					String shortDate1 = fs1.getPubDate().substring(0, fs1.getPubDate().length() - 11);
					String shortDate2 = fs2.getPubDate().substring(0, fs2.getPubDate().length() - 11);
					String pattern = "EEE, dd MMM yyyy";
					SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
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
				}
			});
			adapter.notifyDataSetChanged();
			break;
		case SortOrder.numeric_321:
			adapter.sort(new Comparator<Factsheet>() {
				@Override
				public int compare(Factsheet fs1, Factsheet fs2) {
					Date date1 = new Date(0);
					Date date2 = new Date(0);
					
					// Same trimming as the oldest-first case, with the arguments swapped in the
					// return to give newest first.
					String shortDate1 = fs1.getPubDate().substring(0, fs1.getPubDate().length() - 11);
					String shortDate2 = fs2.getPubDate().substring(0, fs2.getPubDate().length() - 11);
					Log.i(TAG, shortDate1 + shortDate2);
					String pattern = "EEE, dd MMM yyyy";
					SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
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
					return date2.compareTo(date1);
				}
			});
			adapter.notifyDataSetChanged();
			break;
			
		}			
		// A filtered adapter sorts its unfiltered rows, so the filter runs again to show them.
		if (constraint != null) {
			adapter.getFilter().filter(constraint);
		}
	}
}

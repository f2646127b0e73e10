/*
 * Shows the speciality categories as a list whose rows restyle themselves when scrolling stops.
 * onCreate builds the static categories list from two parallel string-array resources.
 * onActivityCreated binds that list through a MyCategoryAdapter, makes this fragment the scroll
 * listener and records the fragment's laid-out height. onScroll keeps two flags about the visible
 * window (atTheEnd, dummyAtTop), and onScrollStateChanged reads them when a touch scroll or fling
 * settles, snapping the top row into place and enlarging it. Item clicks go to the host activity,
 * which onAttach requires to implement Callbacks.
 */
package uk.org.bravefen.advice.reports;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.CaseReportCategory;
import uk.org.bravefen.advice.content.MyCategoryAdapter;

public class SpecialitiesListFragment extends SherlockListFragment implements OnScrollListener {

	private static final String TAG = "CategoriesListFragment";
	public static String page;
	
	private int listItemHeight;
	private int defaultListItemHeight;
	/**
	 * Set by onScroll while the last list item is on screen; onScrollStateChanged then leaves the
	 * last visible row out of its reset loop.
	 */
	private boolean atTheEnd;
	/**
	 * Set by onScroll when the last item is the first one visible; the top row is then not
	 * enlarged after scrolling.
	 */
	private boolean dummyAtTop;
	/**
	 * Static, so other classes can read it; onCreate sets it to -1, and it is replaced by the
	 * measured view height once a layout pass reports a positive value.
	 */
	public static int fragmentHeight;
	
	private FactsheetDataSource datasource;
	private String constraint;

	/**
	 * Static, like the links array and categories below, so every instance shares one copy and
	 * each onCreate replaces it.
	 */
	public static String[] specialitiesArray;
	public static String[] specialitiesLinksArray;
	public static List<CaseReportCategory> categories;
	private MyCategoryAdapter adapter;
	RelativeLayout lastItemChanged;
	int firstVisibleItem;
	/**
	 * True from the start of a touch scroll or fling until the next idle state, so an idle event
	 * with no scroll before it restyles nothing.
	 */
	Boolean scrolling;
	ListView listView;
	
	public static String[] themeArray;
	public static String[] themeLinksArray;
	
	/**
	 * Dummy callbacks interface that does nothing. Used only if this fragment
	 * is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onSpecialtySelected(int id) {
		}

		@Override
		public void setTwoPane(Boolean isTwoPane) {
		}

	};

	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * Position checked through setActivatedPosition; onSaveInstanceState saves it only when it is
	 * not INVALID_POSITION.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	public interface Callbacks {
		/**
		 * Callback called to show item details.
		 */
		public void onSpecialtySelected(int id);
		
		public void setTwoPane(Boolean isTwoPane);
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scrolling = false;

		categories = new ArrayList<CaseReportCategory>();
		
		fragmentHeight = -1;
		
		specialitiesArray = getResources().getStringArray(R.array.speciality_categories);
		specialitiesLinksArray = getResources().getStringArray(R.array.speciality_links);
		
				// Titles and links are paired by index, so speciality_links needs at least as many
				// entries as speciality_categories; with 10 titles and 9 links the loop throws
				// ArrayIndexOutOfBoundsException at i = 9.
				for(int i = 0; i < specialitiesArray.length; i++)
				{
					CaseReportCategory category = new CaseReportCategory();
					category.setTitle(specialitiesArray[i]);
					category.setLink(specialitiesLinksArray[i]);
					categories.add(i,category);
				}

	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle inState) {
		super.onActivityCreated(inState);
			
			adapter = new MyCategoryAdapter(getActivity(), categories, MyCategoryAdapter.SPECIALITIES);
			
			setListAdapter(adapter);

        Log.i(TAG,"getListView.childCount = "+getListView().getChildCount());
        
        listView = getListView();
        listView.setOnScrollListener(this);
        
        /* Disable dividers */
        listView.setDivider(null);
        listView.setDividerHeight(0);
        
        /* Disable overscroll */
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        lastItemChanged = null;
        

        /* Record the fragment height once it has been laid out */

        View myView = getView();
        
        // The view's height is still zero before the first layout, so it is read in a global
        // layout callback rather than here.
        myView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                	
                	SpecialitiesListFragment.fragmentHeight = getView().getHeight();
                	
                	if(SpecialitiesListFragment.fragmentHeight > 0){
                		Log.i(TAG,"Fragment height = "+fragmentHeight);
                        
                		// removeOnGlobalLayoutListener exists only from API 16, so on older
                		// devices the listener stays registered and refreshes fragmentHeight on
                		// every layout pass.
                		if(Build.VERSION.SDK_INT > 15)
                			getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                		
                	}
                }
            });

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
		
		Log.i(TAG,"View height = "+view.getHeight());
		// Rows are reset to this height in pixels after each scroll, as in ThemesListFragment.
		defaultListItemHeight = 120;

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
		
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onSpecialtySelected(position);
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
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the row recorded last; any other value checks that row, which in
	 * CHOICE_MODE_SINGLE also unchecks the previous one. The value is stored either way.
	 */
	public void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.i("OnScroll","firstVisibleItem = "+firstVisibleItem+
				"visibleItemCount = "+visibleItemCount+
				"totalItemCount = "+totalItemCount);
		
		// Builds and measures a fresh view for row 0 with unspecified size specs on every scroll
		// callback, only to log its height times the visible count.
		View mView = getListAdapter().getView(0, null, getListView());
		
		mView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		Log.i(TAG,"listitem height = "+(mView.getMeasuredHeight()*visibleItemCount));
		
		// Example: first 5, visible 3, total 8 gives 8 == 8, so atTheEnd is true; with total 9 it
		// is false.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if((lastInScreen) == (totalItemCount)){
			atTheEnd = true;
		}
		else
			{
				atTheEnd = false;
			}
		
		// With 8 items, only firstVisibleItem 7 makes this true.
		if(firstVisibleItem ==(totalItemCount-1))
			{
				dummyAtTop = true;
			}else {
				dummyAtTop = false;
			}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch(scrollState)
		{
		case OnScrollListener.SCROLL_STATE_IDLE:
			if(scrolling)
			{
				// Child 0 is the top visible row, not adapter position 0.
				LinearLayout relListItem = (LinearLayout) view.getChildAt(0);
				
				TextView relText = (TextView) relListItem.findViewById(R.id.category_title);
				TextView relBlurb = (TextView) relListItem.findViewById(R.id.category_blurb);
				
				Animation slide_up = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_left);
				relListItem.startAnimation(slide_up);
				ListView v = (ListView)view;
				// Scrolls so the first visible position sits flush with the top edge, leaving no
				// partly hidden row above it.
				v.setSelectionFromTop(view.getFirstVisiblePosition(), 0);
			
				// Example: 5 visible children while atTheEnd gives 4, so the last row on screen is
				// not restyled.
				int listSize;
				if(!atTheEnd)
					listSize = getListView().getChildCount();
				else
					listSize = getListView().getChildCount()-1;
				
				// Each handled row, row 0 included, goes back to light blue, defaultListItemHeight
				// pixels and 16sp text, so the highlight below must come after this loop to win.
				// Rows must be LinearLayouts holding a RelativeLayout list_tile, or the casts
				// throw.
				for(int i = 0; i < listSize; i++)
				{
					LinearLayout listItem = (LinearLayout)view.getChildAt(i);
					RelativeLayout tile = (RelativeLayout)listItem.findViewById(R.id.list_tile);
					tile.setBackgroundColor(getActivity().getResources().getColor(R.color.mps_light_blue));
					listItem.getLayoutParams().height=defaultListItemHeight;
					TextView title = (TextView)listItem.findViewById(R.id.category_title);
					title.setTextSize(16);
					listItem.requestLayout();
				}
				if(!dummyAtTop){
					// Highlight and enlarge the item now at the top
					relListItem.findViewById(R.id.list_tile).setBackgroundColor(getActivity().getResources().getColor(R.color.mps_dark_blue));
					// The top row grows to 200 pixels with 24sp title text.
					relListItem.getLayoutParams().height=200;
					relText.setTextSize(24);
					
					relListItem.requestLayout();
				}

			}
			
			// Cleared on every idle state, whether or not restyling ran.
			scrolling = false;
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				
				Log.i("OnScrollStateChanged","SCROLL_STATE_TOUCH_SCROLL");
			// falls through: a touch scroll also counts as scrolling
		case OnScrollListener.SCROLL_STATE_FLING:
			Log.i("OnScrollStateChanged","SCROLL_STATE_FLING");
			scrolling = true;
			break;
		default:
			break;
		}
	}
	
}

/*
 * Shows the theme categories as a list that snaps the top row into place and enlarges it in orange
 * once a scroll settles. onCreate builds the static categories list from the theme_categories and
 * theme_links arrays and binds it with a MyCategoryAdapter in THEMES mode. onActivityCreated then
 * registers this fragment as the scroll listener. onScroll sets atTheEnd and dummyAtTop from the
 * visible window, and onScrollStateChanged reads them when a touch scroll or fling goes idle.
 * Clicks go to the host activity, which must implement Callbacks.
 */
package uk.org.bravefen.advice.reports;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.CaseReportCategory;
import uk.org.bravefen.advice.content.MyCategoryAdapter;

public class ThemesListFragment extends SherlockListFragment implements OnScrollListener {

	private static final String TAG = "CategoriesListFragment";
	public static String page;
	
	private int listItemHeight;
	private int defaultListItemHeight;
	/**
	 * True while the last list item is on screen; the restyle loop then skips the last visible
	 * row.
	 */
	private boolean atTheEnd;
	/**
	 * True when the last item is the first one visible; the top row is then not enlarged.
	 */
	private boolean dummyAtTop;
	

	public static String[] themesArray;
	public static String[] themesLinksArray;
	/**
	 * Static and public, so all instances share the list and each onCreate replaces it.
	 */
	public static List<CaseReportCategory> categories;
	private MyCategoryAdapter adapter;
	RelativeLayout lastItemChanged;
	int firstVisibleItem;
	/**
	 * True from the start of a touch scroll or fling until the next idle state; an idle event
	 * without a preceding scroll changes nothing.
	 */
	Boolean scrolling;
	ListView listView;
	
	/**
	 * Dummy callbacks interface that does nothing. Used only if this fragment
	 * is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onThemeSelected(int id) {
		}

		@Override
		public void setTwoPane(Boolean isTwoPane) {
		}

	};

	private Callbacks mCallbacks = sDummyCallbacks;
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	public interface Callbacks {
		/**
		 * Callback called to show item details.
		 */
		public void onThemeSelected(int id);
		
		public void setTwoPane(Boolean isTwoPane);
	}
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		scrolling = false;

		categories = new ArrayList<CaseReportCategory>();
		
		
		themesArray = getResources().getStringArray(R.array.theme_categories);
		themesLinksArray = getResources().getStringArray(R.array.theme_links);
				
				// Titles and links are paired by index, so theme_links must have at least as many
				// entries as theme_categories or the loop throws ArrayIndexOutOfBoundsException.
				for(int i = 0; i < themesArray.length; i++)
				{
					CaseReportCategory category = new CaseReportCategory();
					Log.i(TAG,themesArray[i]);
					category.setTitle(themesArray[i]);
					category.setLink(themesLinksArray[i]);
					categories.add(i,category);
				}
		
		// Set before the view exists; ListFragment keeps the adapter and applies it when its list
		// view is created.
		adapter = new MyCategoryAdapter(getActivity(), categories,MyCategoryAdapter.THEMES);
		setListAdapter(adapter);

	}

	@Override
	public void onActivityCreated(Bundle inState) {
		super.onActivityCreated(inState);
		// getListView needs the view from onCreateView, which exists by the time onActivityCreated
		// runs.
		listView = getListView();
    listView.setOnScrollListener(this);

    /* Disable dividers */
    listView.setDivider(null);
    listView.setDividerHeight(0);

    lastItemChanged = null;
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
		
		// Pixel height that each row gets back after a scroll settles.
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
		mCallbacks.onThemeSelected(position);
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
		
		// Example: first 6, visible 4, total 10 gives 10 == 10, so atTheEnd is true.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if((lastInScreen) == (totalItemCount)){
			atTheEnd = true;
		}
		else
			{
				atTheEnd = false;
			}
		
		// With 10 items, only firstVisibleItem 9 makes this true.
		if(firstVisibleItem ==(totalItemCount-1))
			{
				dummyAtTop = true;
			}else {
				dummyAtTop = false;
			}
	}
	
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
				// Aligns the first visible position with the top edge so no row is left partly
				// hidden above.
				v.setSelectionFromTop(view.getFirstVisiblePosition(), 0);
			
				// Example: 4 visible children while atTheEnd gives 3, so the last row on screen
				// keeps its styling.
				int listSize;
				if(!atTheEnd)
					listSize = getListView().getChildCount();
				else
					listSize = getListView().getChildCount()-1;
				
				// Each handled row, row 0 included, goes back to light orange,
				// defaultListItemHeight pixels and 16sp text, so the highlight below has to follow
				// this loop. Rows must be LinearLayouts holding a RelativeLayout list_tile, or the
				// casts throw.
				for(int i = 0; i < listSize; i++)
				{
					LinearLayout listItem = (LinearLayout)view.getChildAt(i);
					RelativeLayout tile = (RelativeLayout)listItem.findViewById(R.id.list_tile);
					tile.setBackgroundColor(getActivity().getResources().getColor(R.color.mps_light_orange));
					listItem.getLayoutParams().height=defaultListItemHeight;
					TextView title = (TextView)listItem.findViewById(R.id.category_title);
					title.setTextSize(16);
					listItem.requestLayout();
				}
				if(!dummyAtTop){
					// Highlight and enlarge the item now at the top
					relListItem.findViewById(R.id.list_tile).setBackgroundColor(getActivity().getResources().getColor(R.color.mps_dark_orange));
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

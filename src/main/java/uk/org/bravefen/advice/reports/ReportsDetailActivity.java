package uk.org.bravefen.advice.reports;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.GetAboutUs;

/**
 * Detail screen for one report on handsets. It adds ReportsDetailFragment and handles
 * pinch-to-zoom and the action bar menu.
 */
public class ReportsDetailActivity extends SherlockFragmentActivity {
	
	private static String TAG = "ReportsDetailActivity";
	private float mScaleFactor;
	private ScaleGestureDetector scaleGestureDetector;
	private String shareIntro;
	private String shareOutro;
	/**
	 * Cleared when this screen first opens, set by ReportsDetailFragment.onCreate when it loads a
	 * report on a handset layout, and read when the share item is chosen, which does nothing
	 * while they are null.
	 */
	public static String reportsTextToShare;
	public static String reportsLinkToShare;
	private Vibrator myVib;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		scaleGestureDetector = new ScaleGestureDetector(this, new simpleOnScaleGestureListener());
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.

		if (savedInstanceState == null) {
			reportsTextToShare = reportsLinkToShare = null;
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			
			// A missing item id becomes -1. With no category, the fragment takes -1 as the search
			// case and uses "constraint".
			arguments.putInt(ReportsDetailFragment.ARG_ITEM_ID,
					getIntent().getIntExtra(ReportsDetailFragment.ARG_ITEM_ID, -1));
			arguments.putString(ReportsDetailFragment.ARG_CATEGORY,
					getIntent().getStringExtra(ReportsDetailFragment.ARG_CATEGORY));
			arguments.putString("constraint",
					getIntent().getStringExtra("constraint"));
			
			ReportsDetailFragment fragment = new ReportsDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.reports_detail_container, fragment).commit();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Each event reaches the child views first and is then fed to the detector, so pinching
	    // works even over views that consume touches. The detector's result is returned, not the
	    // views'.
	    super.dispatchTouchEvent(ev);
	    return scaleGestureDetector.onTouchEvent(ev);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		scaleGestureDetector.onTouchEvent(event);
        return true;
    }

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);		
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.detail_menu, menu);
	    return true;	    
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			Intent i = new Intent(this, ReportsListActivity.class);
			// Passing the category back lets the list reopen on the same category.
			i.putExtra(ReportsDetailFragment.ARG_CATEGORY, getIntent().getStringExtra(ReportsDetailFragment.ARG_CATEGORY));
			NavUtils.navigateUpTo(this, i);
			return true;
		} else if (id == R.id.share && reportsTextToShare != null) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			shareIntro = "I just read \"";
			shareOutro = " on MPS Advice, take a look: " + reportsLinkToShare;
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I found this great article on MPS Advice...");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareIntro + Html.fromHtml(reportsTextToShare).toString() + "\" " + shareOutro);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
		} else if (id == R.id.preferences) {
			startActivity(new Intent(this, Preference.class));
		} else if (id == R.id.contact_mps) {
			Intent intent = new Intent(this, GetAboutUs.class);
			startActivity(intent);
		} else if (id == R.id.search) {
			ReportsDetailFragment.toggleVisibility();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * The pinch scale drives the text size of the fragment's detail text.
	 */
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
        	Log.i(TAG, "onScale");
        	
        	// mScaleFactor starts at 0, so the first event clamps it up to 1.0. After that it
        	// stays within 1.0 to 5.0, giving text sizes of 14 to 70.
        	mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));
            
            // mDetailText is assigned in every fragment's onCreateView, with or without a report.
            ReportsDetailFragment.mDetailText.setTextSize(14 * mScaleFactor);
            
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            Log.i(TAG, "onScaleBegin");
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.i(TAG, "onScaleEnd");
        }
    }

}

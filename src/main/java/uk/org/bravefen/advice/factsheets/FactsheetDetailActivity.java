/*
 * Hosts one factsheet detail fragment on its own screen and adds pinch zoom, sharing and menu
 * navigation around it. On first creation it passes the launching intent's item id (default -1)
 * and "constraint" string to a new FactsheetDetailFragment. That fragment loads its factsheet and
 * fills the static share fields here. Every touch goes through normal dispatch and then to a scale
 * detector, whose listener resizes the fragment's static detail TextView. Menu choices vibrate,
 * then go up to the list, share the stored title and link as plain text, open settings or the
 * about screen, or toggle the fragment's search bar.
 */
package uk.org.bravefen.advice.factsheets;

import android.annotation.SuppressLint;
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

public class FactsheetDetailActivity extends SherlockFragmentActivity {
	
	/**
	 * Cleared when this screen first opens, written by FactsheetDetailFragment when it loads a
	 * factsheet in single-pane mode, and read when Share is chosen. Share does nothing while they
	 * are null.
	 */
	public static String fsLinkToShare;
	/**
	 * Holds the loaded factsheet's title, which Share runs through Html.fromHtml to get plain
	 * text.
	 */
	public static String fsTextToShare;
	private String shareIntro;
	private String shareOutro;
	private static String TAG = "FactsheetDetailActivity";
	private Vibrator myVib;
	
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Zoom accumulated across pinches and kept between 1 and 5. It starts at the float default 0,
	 * so the first onScale always clamps it up to 1.
	 */
	private float mScaleFactor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factsheet_detail);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myVib = (Vibrator)getSystemService(this.VIBRATOR_SERVICE);

		scaleGestureDetector = new ScaleGestureDetector(FactsheetDetailActivity.this, new simpleOnScaleGestureListener());

		
		// Runs only on first creation. After a configuration change the fragment manager restores
		// the existing fragment, so adding one here would stack a second copy.
		if (savedInstanceState == null) {
			fsTextToShare = fsLinkToShare = null;
			Log.i("FDA!", getIntent().getIntExtra(FactsheetDetailFragment.ARG_ITEM_ID, -1) + "");
			Bundle arguments = new Bundle();
			
			// A missing extra becomes -1. That makes the fragment run the constraint query and
			// show its first match instead of indexing the full list.
			arguments.putInt(FactsheetDetailFragment.ARG_ITEM_ID, getIntent().getIntExtra(FactsheetDetailFragment.ARG_ITEM_ID, -1));
			arguments.putString("constraint", getIntent().getStringExtra("constraint"));
			FactsheetDetailFragment fragment = new FactsheetDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.factsheet_detail_container, fragment).commit();
		}
	}
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector){
			Log.i(TAG, "onScale");
			mScaleFactor *= detector.getScaleFactor();

            // Example: at 2.0, a pinch factor of 3.0 gives 6.0, which is clamped to 5.0, so the
            // text size becomes 70. From 2.0, a factor of 0.25 gives 0.5, which is clamped to 1.0,
            // so the size goes back to 14.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));

			// mDetailText is set by every fragment view, with or without a factsheet.
			FactsheetDetailFragment.mDetailText.setTextSize(14*mScaleFactor);
			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector){
			Log.i(TAG, "onScaleBegin");
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector){
			Log.i(TAG, "onScaleEnd");
		}
	}
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Normal dispatch runs first, so scrolling, links and buttons still get the event. The
        // detector then sees every touch, and its result is what this returns.
        super.dispatchTouchEvent(ev);
        return scaleGestureDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view consumed also feed the detector, so a pinch over empty space still
        // zooms.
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
		// Every item gives a 50 ms vibration, including items passed on to super.
		myVib.vibrate(50);

		int id = item.getItemId();
		if (id == android.R.id.home) {
			NavUtils.navigateUpTo(this, new Intent(this,
					FactsheetListActivity.class));
			return true;
		} else if (id == R.id.share && fsTextToShare != null) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
            shareIntro = "I just read \"";
			shareOutro = " on ACME Helpdesk, take a look: " + fsLinkToShare;
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I found this great article on ACME Helpdesk...");
			
			Log.i(TAG, fsTextToShare);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareIntro + Html.fromHtml(fsTextToShare).toString() + "\" " + shareOutro);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			return true;
		} else if(id == R.id.preferences) {
			Intent i = new Intent(this, Preference.class);
			startActivity(i);
			return true;
		} else if(id == R.id.contact_mps) {
			Intent i = new Intent(this, GetAboutUs.class);
			startActivity(i);
			return true;
		} else if(id == R.id.search) {
			// Acts on the static search bar of the most recently created fragment view, so such a
			// view must exist before this item is chosen.
			FactsheetDetailFragment.toggleVisibility();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
}

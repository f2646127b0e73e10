package uk.org.bravefen.advice.news;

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
import com.actionbarsherlock.view.MenuItem;

import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.content.GetAboutUs;

/**
 * An activity representing a single News detail screen on a
 * handset.
 */
public class NewsDetailActivity extends SherlockFragmentActivity {
	private static String TAG = "NewsDetailActivity";

	private String shareIntro;
	private String shareOutro;
	public static String newsTextToShare;
	public static String newsLinkToShare;
	
	private ScaleGestureDetector scaleGestureDetector;
	/**
	 * Starts at 0f. On the first pinch, 0 times the scale stays 0 and the clamp raises it to 1.0,
	 * so text begins at its base size.
	 */
	private float mScaleFactor;
	private Vibrator myVib;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		myVib = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		
		scaleGestureDetector = new ScaleGestureDetector(this, new simpleOnScaleGestureListener());
		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.

		if (savedInstanceState == null) {
			newsTextToShare = newsLinkToShare = null;
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// -1 when the intent has no item id. The fragment treats -1 as a search and shows the
			// first news item matching "constraint".
			arguments.putInt(
					NewsDetailFragment.ARG_ITEM_ID,
					getIntent().getIntExtra(NewsDetailFragment.ARG_ITEM_ID, -1));
			arguments.putString("constraint", getIntent().getStringExtra("constraint"));
			
			NewsDetailFragment fragment = new NewsDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.news_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is dispatched normally first and then also fed to the scale detector. The
		// detector's result is returned, not super's.
		super.dispatchTouchEvent(ev);
		return scaleGestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleGestureDetector.onTouchEvent(event);
		// Consumes all touches that reach the activity itself.
		return true;
			
	}

	
	public class simpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.i(TAG, "onScale");
			mScaleFactor *= detector.getScaleFactor();

			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));
			
			// Writes to NewsDetailFragment's static text view, so its view must already exist. The
			// base is 14 and the clamp keeps size between 14 and 70. For example, a factor of 1.5
			// gives 21.
			NewsDetailFragment.mDetailText.setTextSize(14 * mScaleFactor);

			return true;
		}
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.i(TAG, "onScaleBegin");
			// Returning true lets the detector go on delivering onScale for this gesture.
			return true;
		}
		
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			Log.i(TAG, "onScaleEnd");
		}
	}
	
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.detail_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		// Vibrates for 50 ms on every menu selection, including items passed to super.
		myVib.vibrate(50);
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, NewsListActivity.class));

		} else if (id == R.id.share && newsTextToShare != null) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
				
			shareIntro = "I just read \"";
			shareOutro = " on CareBrief, take a look: " + newsLinkToShare;
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I found this great article on CareBrief...");
			// Html.fromHtml strips markup from the shared title. The title is placed in quotes
			// before the link.
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareIntro+Html.fromHtml(newsTextToShare).toString() + "\" "+shareOutro);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			
		} else if (id == R.id.preferences) {
			Intent intent = new Intent(this, Preference.class);
			startActivity(intent);
		} else if (id == R.id.contact_mps) {
			Intent intent = new Intent(this, GetAboutUs.class);
			startActivity(intent);
		} else if (id == R.id.search) {
			// Shows or hides the detail fragment's search bar through its static reference.
			NewsDetailFragment.toggleVisibility();
		} else {
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
}

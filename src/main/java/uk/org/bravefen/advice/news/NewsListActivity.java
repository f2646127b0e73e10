/*
 * Shows a list of news stories with an optional detail pane, and refreshes them from an RSS feed
 * when the screen opens. onCreate adds the list fragment, wires the sort buttons and starts
 * RequestFactSheets. That task runs ParseContent off the UI thread to rewrite the local database,
 * then updateViews swaps in a fresh list fragment that reloads from it. The datasource opened in
 * onCreate is closed by onPostExecute or onCancelled. The request field is shared with onPause and
 * RequestTimeout, and either can cancel the task.
 */
package uk.org.bravefen.advice.news;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.MalformedURLException;
import java.net.URL;

import uk.org.bravefen.advice.DashboardHome;
import uk.org.bravefen.advice.FactsheetDataSource;
import uk.org.bravefen.advice.Preference;
import uk.org.bravefen.advice.R;
import uk.org.bravefen.advice.Utils;
import uk.org.bravefen.advice.content.FactsheetSet;
import uk.org.bravefen.advice.content.GetAboutUs;
import uk.org.bravefen.advice.content.ParseIt;
import uk.org.bravefen.advice.content.SortOrder;

/**
 * Acts as the list fragment's host through its Callbacks interface: the fragment reports taps to
 * onItemSelected and can force the pane mode through setTwoPane.
 */
public class NewsListActivity extends SherlockFragmentActivity
        implements NewsListFragment.Callbacks {

    private static String TAG = NewsListActivity.class.getSimpleName();

    // Variables for News
    private boolean mTwoPane;
    /**
     * Parser and parsed story set from the latest fetch; both are written on the background thread
     * inside ParseContent.
     */
    private ParseIt mParseIt = null;
    private FactsheetSet mNews = null;
    /**
     * The most recent fetch task; onPause and RequestTimeout cancel whatever this field points to
     * when they run.
     */
    private RequestFactSheets request;
    private FactsheetDataSource datasource;
    private String feed;
    private URL newsURL;
    private Vibrator myVib;
    /**
     * Milliseconds, as Handler.postDelayed expects, so the fetch gets 10 seconds before
     * RequestTimeout acts.
     */
    private final int TIME_OUT = 10000;
    private ProgressBar mProgress;
    private TextView progText;
    /**
     * Static, so they outlive any one instance; the share menu item reads them and does nothing
     * while the text is null.
     */
    public static String newsLinkToShare;
    public static String newsTextToShare;
    private LinearLayout sortBar;
    /**
     * Current sort order, kept here rather than in the fragment; each sort button works out the
     * next order from it.
     */
    private int sortOrder;
    private String shareIntro;
    private String shareOutro;
    private SharedPreferences prefs;
    private NewsListFragment mFragment;
    private Utils mUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Vibration
        myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //Create and initialise the fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the list fragment.
        mFragment = (NewsListFragment) fragmentManager.findFragmentById(R.id.news_container);
        // findFragmentById returns null only when no list fragment exists yet, so a recreated
        // activity reuses the restored one instead of stacking a second.
        if (mFragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            mFragment = new NewsListFragment();
            fragmentTransaction.add(R.id.news_container, mFragment);
            fragmentTransaction.commit();
        }

        // Setup progress bars
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);       
        progText = (TextView) findViewById(R.id.progress_text);
        Drawable draw = getResources().getDrawable(R.drawable.custom_progressbar);
        mProgress.setProgressDrawable(draw);
        setTitle("ACME News");
        
        // Sort
        sortBar = (LinearLayout) findViewById(R.id.sort_bar);
        // Stays hidden until the sort menu item toggles it through showSort.
        sortBar.setVisibility(View.GONE);
        // Only seeds the button cycles below; nothing is sorted here. In sortTitles, numeric_321
        // means newest date first.
        sortOrder = SortOrder.numeric_321;

        Button alphaSortBtn = (Button) findViewById(R.id.alpha_sort_button);
        alphaSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override       
            public void onClick(View v) {
                // Any order other than alpha_ABC moves to alpha_ABC, and alpha_ABC flips to
                // alpha_CBA. From the initial numeric_321, taps give ABC, then CBA, then ABC
                // again.
                switch (sortOrder) {
                    case SortOrder.notSet:
                        sortOrder = SortOrder.alpha_ABC;
                        break;
                    case SortOrder.alpha_ABC:
                        sortOrder = SortOrder.alpha_CBA;
                        break;
                    case SortOrder.alpha_CBA:
                        sortOrder = SortOrder.alpha_ABC;
                        break;
                    case SortOrder.numeric_123:
                        sortOrder = SortOrder.alpha_ABC;
                        break;
                    case SortOrder.numeric_321:
                        sortOrder = SortOrder.alpha_ABC;
                        break;
                    default:
                        break;
                }
                // mFragment is read at click time, so after updateViews the sort goes to the
                // replacement fragment.
                mFragment.sortTitles(sortOrder);
            }
        });

        Button dateSortBtn = (Button) findViewById(R.id.date_sort_button);
        dateSortBtn.setOnClickListener(new View.OnClickListener() {
            @Override       
            public void onClick(View v) {
                // numeric_123 flips to numeric_321, and every other order moves to numeric_123.
                // From the initial numeric_321, the first tap gives oldest first.
                switch (sortOrder) {
                    case SortOrder.notSet:
                        Log.i(TAG, "notset");
                        sortOrder = SortOrder.numeric_123;
                        break;
                    case SortOrder.alpha_ABC:
                        Log.i(TAG, "ABC");
                        sortOrder = SortOrder.numeric_123;
                        break;
                    case SortOrder.alpha_CBA:
                        Log.i(TAG, "CBA");
                        sortOrder = SortOrder.numeric_123;
                        break;
                    case SortOrder.numeric_123:
                        Log.i(TAG, "123");
                        sortOrder = SortOrder.numeric_321;
                        break;
                    case SortOrder.numeric_321:
                        Log.i(TAG, "321");
                        sortOrder = SortOrder.numeric_123;
                        break;
                    default:
                        break;
                }
                mFragment.sortTitles(sortOrder);
            }
        });

        // If the detail container view is present then setup landscape/tablet layout
        if (findViewById(R.id.news_detail_container) != null) {
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
            // Select first item in the list
            setDetailToFirstListItem();
        }

        // UTLILITY
        mUtils = new Utils(this);

        // GET THE XML FROM THE ADX
        datasource = new FactsheetDataSource(this);
        // Stays open while the feed is parsed into it; it is closed when the fetch ends, whatever
        // its outcome.
        datasource.open();
        feed = "http://news.example/adx/Feeds/Rss.aspx?DN=3d941038-fabc-437c-90b5-c2a1c755787a&l=English";
        prefs = PreferenceManager.getDefaultSharedPreferences( this );
        try {
            newsURL = new URL(feed);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } 
        // Runs last because the task reads prefs and mUtils and writes to datasource, all of which
        // are set up above.
        getFactSheets(newsURL);
    }
    /**
     * Shows detail item 0. With the id-1 offset used in onItemSelected, that is the story whose id
     * is 1.
     */
    private void setDetailToFirstListItem() {
        Bundle arguments = new Bundle();
        arguments.putInt(NewsDetailFragment.ARG_ITEM_ID, 0);
        NewsDetailFragment fragment = new NewsDetailFragment();
        fragment.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.news_detail_container, fragment)
        .commit();
    }

    @Override
    public void onItemSelected(int id) {
        // A 50 ms buzz as touch feedback; onOptionsItemSelected uses the same.
        myVib.vibrate(50);

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Log.i(TAG, "id = "+id);
            Bundle arguments = new Bundle();
            // Detail fragments take the story id minus one. For example, a story with id 5 is
            // opened as item 4.
            arguments.putInt(NewsDetailFragment.ARG_ITEM_ID, (id-1));
            NewsDetailFragment fragment = new NewsDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
            .replace(R.id.news_detail_container, fragment)
            .commit();

        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Log.i(TAG, "id = "+id);
            // On narrow layouts there is no detail container, so the story opens in its own
            // activity with the same offset id.
            Intent detailIntent = new Intent(this, NewsDetailActivity.class);
            detailIntent.putExtra(NewsDetailFragment.ARG_ITEM_ID, (id-1));
            startActivity(detailIntent);
        } 

    }

    @Override
    public void onPause () {
        super.onPause();
        // Cancelling here triggers onCancelled, which closes the datasource and hides the progress
        // views.
        if (request != null) {
            request.cancel(true);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.list_menu, menu);
        // Share is hidden in single pane, where no story is shown alongside the list.
        if (!mTwoPane) {
            MenuItem item = menu.findItem(R.id.share);
            item.setVisible(false);
        }
        // The SearchView action view is set up only on API 11 and above; below that the search
        // item falls back to onSearchRequested.
        if (Build.VERSION.SDK_INT >= 11) {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));   
            // Do not iconify the widget; expand it by default
            searchView.setIconifiedByDefault(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        myVib.vibrate(50);
        switch (id) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpTo(this, new Intent(this, DashboardHome.class));
                break;
            case R.id.preferences:
                Intent settingsIntent = new Intent(this, Preference.class);
                startActivity(settingsIntent);
                break;
            case R.id.search:
                if (Build.VERSION.SDK_INT < 11) {
                    onSearchRequested();
                }
                break;
            case R.id.share:
                // The text stays null until a story has been shown, so share does nothing before
                // that.
                if (newsTextToShare == null) {
                    break; // no story shown yet
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                this.shareIntro = "I just read \"";
                this.shareOutro = " on ACME Advice, take a look: " + newsLinkToShare;
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "I found this great article on ACME Advice...");
                // Html.fromHtml drops the markup, so the message reads: intro, the story's plain
                // text in quotes, then the outro with the link.
                sendIntent.putExtra(Intent.EXTRA_TEXT, this.shareIntro + Html.fromHtml(newsTextToShare).toString() + "\" " + this.shareOutro);
                sendIntent.setType("text/plain");
                this.startActivity(sendIntent);

                break;
            case R.id.contact_mps:
                Intent contactIntent = new Intent(this, GetAboutUs.class);
                startActivity(contactIntent);
                break;

            case R.id.sort:
                showSort();
                break;
            default:
                break;
        }
        // Every handled case breaks out of the switch, so the superclass always decides the return
        // value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTwoPane(Boolean isTwoPane) {
        mTwoPane = isTwoPane;
    }

    /**
     * Toggles only between GONE and VISIBLE; an INVISIBLE bar is left as it is.
     */
    private void showSort() {
        if (sortBar.getVisibility() == View.GONE) {
            sortBar.setVisibility(View.VISIBLE);
        } else if (sortBar.getVisibility() == View.VISIBLE) {
            sortBar.setVisibility(View.GONE);
        }
    }

    /**
     * Method that starts an async task to fetch the news feed and schedules a timeout for it
     * @param feed the URL of the news feed
     */
    private void getFactSheets(URL feed) {
        Log.i(TAG, "getFact");
        // A new task is made on each call, because an AsyncTask can be executed only once.
        request = new RequestFactSheets();
        request.execute(feed);
        // The Handler belongs to the calling UI thread, so RequestTimeout runs there. It is never
        // removed, so it still fires after a finished fetch and has to check the task status.
        Handler handler = new Handler();
        handler.postDelayed(new RequestTimeout(), TIME_OUT);
    }

    /**
     * Asyncronous class that parses company's ADX and downloads news stories
     * Ensuring no hangs caused by the background task running within the UI thread 
     */
    class RequestFactSheets extends AsyncTask<URL, Integer, String> {
        Boolean noNetwork = false;

        /**
         * Runs on the UI thread before doInBackground, so the progress views show while parsing.
         */
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);            
            progText.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(URL... feed) {
            Log.i("ACME", "GetFactsheets DiB launched");
            String newsItems = null;
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
            // With this preference on, any connected active network is used. With it off, the feed
            // is fetched only on WiFi while mobile data is off. In every other case the result is
            // null.
            Boolean use3G = prefs.getBoolean("3g_update_pref", false);
            if (use3G) {
                if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                    noNetwork = false;
                    newsItems = ParseContent(feed[0]);
                }
            } else if (!mUtils.isUsingMobileData() && mUtils.isUsingWiFi()) {
                noNetwork = false;
                newsItems = ParseContent(feed[0]);
            } else {
                noNetwork = true;
            }
            return newsItems;
        }

        /**
         * A null result means either no allowed network or a failed parse. With the 3G preference
         * off, the user gets the 3G dialog if a mobile network is available, otherwise the WiFi
         * dialog. With it on, a toast is shown and the activity finishes.
         */
        protected void onPostExecute(String newsItems) {
            Log.i("ACME", "GetNews oPE launched");
            if (newsItems != null) {
                // The database has already been rewritten, so the rebuilt fragment reads the new
                // stories.
                updateViews();
                datasource.close();
            } else {
                datasource.close();
                if (prefs.getBoolean("3g_update_pref", false) == false) {
                    // Check 3g connections
                    ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo mobNetInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mobNetInfo != null && mobNetInfo.isAvailable()) {
                        mUtils.build3GDialog();
                    } else {
                        mUtils.buildWifiDialog();
                    }
                } else {
                    // Show error message
                    Toast.makeText(NewsListActivity.this, "Could not reach ACME servers - please check your network connection and try again", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            // Runs after either outcome, so the progress views never stay on screen after the task
            // completes.
            mProgress.setVisibility(View.GONE);
            progText.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled fetch skips onPostExecute, so it releases the database and hides the
            // progress views here.
            datasource.close();
            mProgress.setVisibility(View.GONE);
            progText.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the news feed and stores its stories in the local database
     * @param feed the source of the news stories to parse
     * @return "success" if the feed was parsed, otherwise null
     */
    private String ParseContent(URL feed) {
        // Runs on the background thread from doInBackground. Progress goes to 10 after the parser
        // is built, 20 after parsing, then rises with each story.
        String returnString = null;
        mParseIt = new ParseIt(feed, null);
        mProgress.setProgress(10);
        //Parse the document
        mNews = mParseIt.getFactSheetSet();
        mProgress.setProgress(20);
        // A null set leaves the stored stories untouched. Otherwise every old story is deleted
        // first, so the database holds only this feed. An empty feed clears it and still reports
        // "success".
        if (mNews != null) {
            //Delete all old news items
            datasource.deleteAllNews();
            // Iterate through the news stories
            int total = mNews.getFactSheet().size();
            for (int i = 0; i < total; i++) {
                // add to local db
                Log.i("GetNews", "date = "+mNews.getFactSheet().get(i).getPubDate().trim());
                datasource.createNews(
                        mNews.getFactSheet().get(i).getTitle().trim(),
                        mNews.getFactSheet().get(i).getDescription().trim(),
                        mNews.getFactSheet().get(i).getPubDate().trim(),
                        mNews.getFactSheet().get(i).getLink().trim()
                        );
                // The loop fills 20 to 100 in proportion. With 4 stories, i = 0 to 3 gives 20, 40,
                // 60 and 80; 100 is never reached inside the loop.
                float temp = ((float)i/(float)total)*80;
                mProgress.setProgress(20+(int)temp);
            }
            returnString = "success";
        }
        return returnString;
    }
    
    /**
     * The list fragment loads its rows only in onCreate, so it is replaced here to pick up the
     * rewritten database.
     */
    private void updateViews() {
        Log.i(TAG, "UpdateViews()");
        //Recreate the fragment
        FragmentManager fragMan = getSupportFragmentManager();
        FragmentTransaction transaction = fragMan.beginTransaction();
        // Removed in its own transaction before the new one is added to the same container; both
        // commits run in that order.
        transaction.remove(mFragment);
        transaction.commit();
        
        NewsListFragment newFragment = new NewsListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.news_container, newFragment).commit();
        // The field now points to the new fragment, so the sort buttons act on the list the user
        // sees.
        mFragment = newFragment;

        if (mTwoPane) {
            // In two-pane mode the detail resets to the first item, because the old selection
            // belonged to the replaced list.
            setDetailToFirstListItem();
        }
    }

    /**
 * Runnable task that kills the news async task if it has not completed within the TIMEOUT
 *
 */
private class RequestTimeout implements Runnable {

    @Override
     public void run() {
         // Only a still-running task is cancelled. A fetch that has already finished is left alone
         // and no toast appears. cancel(true) leads to onCancelled, which does the cleanup.
         if (request.getStatus() == AsyncTask.Status.RUNNING) {
             request.cancel(true);
             Toast.makeText(NewsListActivity.this, 
                     "Taking too long to reach ACME servers - please check your network connection and try again", 
                     Toast.LENGTH_LONG).show();
         }
     }
 }

}

package uk.org.bravefen.advice;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.List;

import uk.org.bravefen.advice.content.Factsheet;

/**
 * Supplies search suggestions for news. Only the news/ suggest path is answered by query; every
 * other URI, matched or not, throws.
 */
public class NewsSuggestionProvider extends ContentProvider {

	private static final String LOG_TAG = "MPS Advice CSP";

	/** The authority for the news search suggestion provider */
	public static final String AUTHORITY = "uk.org.bravefen.advice.NewsSuggestionProvider";

	/** A content:// style uri to the authority for the search provider */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/search");

	private FactsheetDataSource datasource;

	/**
	 * Columns of the suggestion cursor returned to the search framework.
	 */
    private static final String[] SEARCH_SUGGEST_COLUMNS = {
    	BaseColumns._ID,
       	SearchManager.SUGGEST_COLUMN_TEXT_1,
    	SearchManager.SUGGEST_COLUMN_ICON_1,

        // Add columns that this cursor supports. For SearchManager, at least
        // SUGGEST_COLUMN_INTENT_DATA is required, otherwise it will not know what to do when the
        // user clicks a suggestion...
        SearchManager.SUGGEST_COLUMN_INTENT_DATA,

    	SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
    };

    /*
     * UriMatcher code for suggestion queries without a section prefix.
     */
    private static final int SEARCH_SUGGEST_DASH = 0;

    /*
     * UriMatcher code for factsheet suggestion queries.
     */
    private static final int SEARCH_SUGGEST_FACTSHEETS = 1;

    /*
     * UriMatcher code for news suggestion queries.
     */
    private static final int SEARCH_SUGGEST_NEWS = 2;
    
    /**
     * Each section gets two patterns, with and without a trailing segment, so the same code
     * matches whether or not the typed text is appended.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST_DASH);
        uriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST_DASH);

        uriMatcher.addURI(AUTHORITY, "factsheets/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST_FACTSHEETS);
        uriMatcher.addURI(AUTHORITY, "factsheets/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST_FACTSHEETS);

        uriMatcher.addURI(AUTHORITY, "news/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST_NEWS);
        uriMatcher.addURI(AUTHORITY, "news/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST_NEWS);
    }
	
	List<Factsheet> values;

	/**
	 * Suggestions are read-only: delete, insert and update all throw.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only the unprefixed suggest path gets the suggestion MIME type here; the factsheet and news
	 * codes fall through and throw.
	 */
	@Override
	public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST_DASH:
            	return "vnd.android.cursor.dir/vnd.android.search.suggest";
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		datasource = new FactsheetDataSource(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
 	
        /* Use the UriMatcher to see what kind of query we have and format the db query accordingly */
        Log.i(LOG_TAG, "uri = "+uri);
        Log.i(LOG_TAG, "projection = "+projection);
        Log.i(LOG_TAG, "selection = "+selection);
        Log.i(LOG_TAG, "selectionArgs = "+selectionArgs);
        Log.i(LOG_TAG, "sortOrder = "+sortOrder);
        switch (uriMatcher.match(uri)) {
            case SEARCH_SUGGEST_NEWS://If we have a search suggestion query
            {
                // The typed text is taken from the first selection argument, not from the path.
                String query = selectionArgs[0];
            	Uri iconUri = Uri.parse("android.resource://uk.org.bravefen.advice/" + R.drawable.news_icon);
             	datasource.open();
            	Cursor csrSearch =  datasource.getCustomNewsSuggestions(query);
            	// The _id column is the running counter i from 0, not the database row id.
            	MatrixCursor cursor = new MatrixCursor(SEARCH_SUGGEST_COLUMNS, 0);
            	int i = 0;
            	Log.d(LOG_TAG, "Search cursor received " + csrSearch.getCount());
            	// On an empty result, the loop adds no rows and an empty cursor is returned.
            	for(csrSearch.moveToFirst(); !csrSearch.isAfterLast(); csrSearch.moveToNext(), i++){
            		cursor.addRow(new String [] 
            				{String.valueOf(i),csrSearch.getString(1), iconUri.toString(), 
            				"content://uk.org.bravefen.advice/news",
                    		csrSearch.getString(1)});
            		
            	}
            	csrSearch.close();
            	datasource.close();
           		
            	return cursor;
            }
            default:
                throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

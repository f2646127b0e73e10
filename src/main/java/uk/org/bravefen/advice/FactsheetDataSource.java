package uk.org.bravefen.advice;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import uk.org.bravefen.advice.content.Factsheet;

/**
 * Reads and writes the factsheets, news and reports tables of MySQLiteHelper. A constraint is a
 * whole stored title and keeps the rows whose title equals it; null keeps every row. Lists come in
 * _id order.
 */
public class FactsheetDataSource {

	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	private String[] allColumns = { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_TITLE,
			MySQLiteHelper.COLUMN_DESCRIPTION, MySQLiteHelper.COLUMN_DATE, MySQLiteHelper.COLUMN_LINK };

	public FactsheetDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	public void createFactsheet(String title, String description, String date, String link) {
		database.insert(MySQLiteHelper.TABLE_FACTSHEETS, null, values(title, description, date, link));
	}

	public void createNews(String title, String description, String date, String link) {
		database.insert(MySQLiteHelper.TABLE_NEWS, null, values(title, description, date, link));
	}

	public void createReport(String title, String description, String date, String link, String category) {
		ContentValues values = values(title, description, date, link);
		values.put(MySQLiteHelper.COLUMN_TYPE, category);
		database.insert(MySQLiteHelper.TABLE_REPORTS, null, values);
	}

	/**
	 * The tables are recreated, so _id starts again at 1: the detail screens index the list by
	 * _id - 1. Drop and create run in one transaction, so a reader on another connection sees the
	 * old table or the new one, never none.
	 */
	public void deleteAllFactsheets() {
		database.beginTransaction();
		try {
			dbHelper.deleteFactsheets(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void deleteAllNews() {
		database.beginTransaction();
		try {
			dbHelper.deleteNews(database);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Each category refreshes from its own feed, so only that category's rows go.
	 */
	public void deleteAllReports(String category) {
		database.delete(MySQLiteHelper.TABLE_REPORTS, MySQLiteHelper.COLUMN_TYPE + " = ?",
				new String[] { category });
	}

	public List<Factsheet> getAllFactsheets(String constraint) {
		return getRows(MySQLiteHelper.TABLE_FACTSHEETS, null, constraint, false);
	}

	public List<Factsheet> getAllNews(String constraint) {
		return getRows(MySQLiteHelper.TABLE_NEWS, null, constraint, false);
	}

	/**
	 * The category is a LIKE pattern on report_type: "%" gives every category.
	 */
	public List<Factsheet> getAllReports(String category, String constraint, boolean distinct) {
		return getRows(MySQLiteHelper.TABLE_REPORTS, category, constraint, distinct);
	}

	/**
	 * Factsheets, news and reports together; a null category keeps the reports of every category.
	 */
	public List<Factsheet> getAllContent(String constraint, String category, boolean distinct) {
		List<Factsheet> content = getRows(MySQLiteHelper.TABLE_FACTSHEETS, null, constraint, distinct);
		content.addAll(getRows(MySQLiteHelper.TABLE_NEWS, null, constraint, distinct));
		content.addAll(getRows(MySQLiteHelper.TABLE_REPORTS, category, constraint, distinct));
		return content;
	}

	/**
	 * _id and title of the matching factsheets: the provider reads the title at column 1.
	 */
	public Cursor getCustomFactsheetSuggestions(String query) {
		return suggestions(MySQLiteHelper.TABLE_FACTSHEETS, query);
	}

	public Cursor getCustomNewsSuggestions(String query) {
		return suggestions(MySQLiteHelper.TABLE_NEWS, query);
	}

	private Cursor suggestions(String table, String query) {
		return database.query(table, new String[] { MySQLiteHelper.COLUMN_ID, MySQLiteHelper.COLUMN_TITLE },
				MySQLiteHelper.COLUMN_TITLE + " LIKE ?", new String[] { "%" + query + "%" }, null, null,
				MySQLiteHelper.COLUMN_ID);
	}

	private ContentValues values(String title, String description, String date, String link) {
		ContentValues values = new ContentValues();
		values.put(MySQLiteHelper.COLUMN_TITLE, title);
		values.put(MySQLiteHelper.COLUMN_DESCRIPTION, description);
		values.put(MySQLiteHelper.COLUMN_DATE, date);
		values.put(MySQLiteHelper.COLUMN_LINK, link);
		return values;
	}

	private List<Factsheet> getRows(String table, String category, String constraint, boolean distinct) {
		String selection = null;
		List<String> args = new ArrayList<String>();
		if (category != null) {
			selection = MySQLiteHelper.COLUMN_TYPE + " LIKE ?";
			args.add(category);
		}
		if (constraint != null) {
			selection = (selection == null ? "" : selection + " AND ") + MySQLiteHelper.COLUMN_TITLE + " = ?";
			args.add(constraint);
		}
		Cursor cursor = database.query(distinct, table, allColumns, selection,
				args.toArray(new String[args.size()]), null, null, MySQLiteHelper.COLUMN_ID, null);
		List<Factsheet> factsheets = new ArrayList<Factsheet>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Factsheet factsheet = new Factsheet();
			factsheet.setId(cursor.getLong(0));
			factsheet.setTitle(cursor.getString(1));
			factsheet.setDescription(cursor.getString(2));
			factsheet.setPubDate(cursor.getString(3));
			factsheet.setLink(cursor.getString(4));
			factsheets.add(factsheet);
		}
		cursor.close();
		return factsheets;
	}
}

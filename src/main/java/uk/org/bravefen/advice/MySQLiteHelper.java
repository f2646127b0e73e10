/*
 * Owns the schema of a local SQLite store with three tables, factsheets, news and reports, that
 * share an id, title, description, date and link, with reports adding a type column.
 * SQLiteOpenHelper calls onCreate when the database file is first made and onUpgrade when
 * DATABASE_VERSION rises. The public delete methods let callers empty one table or all three by
 * dropping and re-creating them on a database handle they pass in.
 */
package uk.org.bravefen.advice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	public static final String TABLE_FACTSHEETS = "factsheets";
	public static final String TABLE_NEWS = "news";	
	public static final String TABLE_REPORTS = "reports";
	/**
	 * _id is the column name Android cursor adapters look for as the row id.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TITLE = "factsheet_title";
	public static final String COLUMN_DESCRIPTION = "factsheet_description";
	public static final String COLUMN_DATE = "factsheet_date";
	public static final String COLUMN_LINK = "factsheet_link";
	public static final String COLUMN_TYPE = "report_type";

	private static final String DATABASE_NAME = "mps_advice.db";
	/**
	 * Raising this number makes the helper run onUpgrade, which drops every table and its data.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database creation sql statement

	private static final String DATABASE_CREATE_F = "create table "
			+ TABLE_FACTSHEETS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_TITLE
			+ " text not null, " + COLUMN_DESCRIPTION + " text not null, " + COLUMN_DATE + " text not null, "
			+ COLUMN_LINK + " text not null);";
	
	private static final String DATABASE_CREATE_N = "create table "
			+ TABLE_NEWS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_TITLE
			+ " text not null, " + COLUMN_DESCRIPTION + " text not null, " + COLUMN_DATE + " text not null, "
			+ COLUMN_LINK + " text not null);";
	
	/**
	 * Reports is the only table with report_type, and it is not null, so each insert into reports
	 * must supply it.
	 */
	private static final String DATABASE_CREATE_R = "create table "
			+ TABLE_REPORTS + "(" + COLUMN_ID
			+ " integer primary key autoincrement, " + COLUMN_TITLE
			+ " text not null, " + COLUMN_DESCRIPTION + " text not null, " 
			+ COLUMN_DATE + " text not null, "
			+ COLUMN_LINK + " text not null,"
			+ COLUMN_TYPE + " text not null);";

	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE_F);
		database.execSQL(DATABASE_CREATE_N);
		database.execSQL(DATABASE_CREATE_R);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		// All three drops come before onCreate, since its create table statements have no IF NOT
		// EXISTS and would fail on a table that still exists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FACTSHEETS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		onCreate(db);
	}
	
	/**
	 * Dropping and re-creating empties the table and, because of autoincrement, starts ids again
	 * from 1; the inline create statement must stay in step with DATABASE_CREATE_F. Always returns
	 * true; SQL errors surface as exceptions instead.
	 */
	public boolean deleteFactsheets(SQLiteDatabase dbase){
		dbase.execSQL("DROP TABLE IF EXISTS " + TABLE_FACTSHEETS);
		dbase.execSQL("create table "
				+ TABLE_FACTSHEETS + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + COLUMN_TITLE
				+ " text not null, " + COLUMN_DESCRIPTION + " text not null, " + COLUMN_DATE + " text not null, "
				+ COLUMN_LINK + " text not null);");
		return true;
	}
	
	/**
	 * Same drop-and-recreate for news; its create statement must match DATABASE_CREATE_N.
	 */
	public boolean deleteNews(SQLiteDatabase dbase){
		dbase.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
		dbase.execSQL("create table "
				+ TABLE_NEWS + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + COLUMN_TITLE
				+ " text not null, " + COLUMN_DESCRIPTION + " text not null, " + COLUMN_DATE + " text not null, "
				+ COLUMN_LINK + " text not null);");
		return true;
	}
	
	/**
	 * Same drop-and-recreate for reports, keeping the extra report_type column of
	 * DATABASE_CREATE_R.
	 */
	public boolean deleteReports(SQLiteDatabase dbase){
		dbase.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		dbase.execSQL("create table "
				 + TABLE_REPORTS + "(" + COLUMN_ID
				+ " integer primary key autoincrement, " + COLUMN_TITLE
				+ " text not null, " + COLUMN_DESCRIPTION + " text not null, " 
				+ COLUMN_DATE + " text not null, "
				+ COLUMN_LINK + " text not null,"
				+ COLUMN_TYPE + " text not null);");
		return true;
	}
	
	/**
	 * Rebuilds all three tables through onCreate, giving the same empty state as a fresh install.
	 */
	public boolean deleteDatabase(SQLiteDatabase dbase){
		dbase.execSQL("DROP TABLE IF EXISTS " + TABLE_FACTSHEETS);
		dbase.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
		dbase.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		onCreate(dbase);
		return true;
	}
}

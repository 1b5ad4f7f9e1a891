/*
 * Creates and versions the SQLite file behind DataEngine, which holds one news table: an
 * autoincrement _id, title, description, date, language, link, image blob, image status and
 * category. Any version change that reaches onUpgrade drops the table and recreates it empty, so
 * stored items are lost. A category with no rows is then replaced on its next download.
 */
package com.weltenix.rsswidget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	// Table NEWS
    public static final String TABLE_NEWS = "news";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_LANGUAGE = "lang";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_IMAGE = "img";
    public static final String COLUMN_IMAGE_STATUS = "image_status";
    public static final String COLUMN_CATEGORY = "category";
	
	private static final String DATABASE_NAME = "news.db";
	/**
	 * Raising this number makes existing installs run onUpgrade, which drops all stored news.
	 */
	private static final int DATABASE_VERSION = 17;
	
	// Database creation sql statement
	  private static final String DATABASE_CREATE = "create table "
		      + TABLE_NEWS + "(" 
		      + COLUMN_ID + " integer primary key autoincrement, " 
		      + COLUMN_TITLE + " text not null, "
		      + COLUMN_DESCRIPTION + " text, " 
		      + COLUMN_DATE + " text not null, "
		      + COLUMN_LANGUAGE + " text not null, "
		      + COLUMN_LINK + " text, "
		      + COLUMN_IMAGE + " blob, "
		      + COLUMN_IMAGE_STATUS + " integer, "
		      + COLUMN_CATEGORY + " integer not null);";
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	 @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
	    onCreate(db);
	  }
	
}

/*
 * Creates and serves the app's local SQLite database, "bfx_valuer.sqlite". On first open it builds
 * its tables from string resources and seeds the makes table from the bundled makes.plist asset.
 * Each helper method does one operation on a freshly opened database and then closes the helper.
 * Read results come back as lists of Strings. Errors are logged rather than thrown, so callers get
 * 0, an empty list or nothing back. The static context is set by the constructor and read by
 * onCreate, which runs later, during the first database open.
 */
package com.ixvelix.valuer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class Database extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade does
	 * nothing here.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Shared by every instance and overwritten by each constructor call; onCreate needs it for
	 * string resources and assets because onCreate receives no Context.
	 */
	private static Context thisContext;
	
	public Database(Context context) {
		super(context, "bfx_valuer.sqlite", null, DATABASE_VERSION);
		thisContext = context;
	}

	/**
	 * Runs only when the database file does not yet exist, inside the first getWritableDatabase or
	 * getReadableDatabase call.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// create tables
		db.execSQL(thisContext.getString(R.string.db_create_makes));
		db.execSQL(thisContext.getString(R.string.db_create_last_updated));
		
		// load default data
		String strSQL = "INSERT INTO bfx_last_updated (_id, table_name, last_updated) VALUES (1, 'bfx_makes', 0)";
		// Seeds the update marker for bfx_makes with a last_updated value of 0.
		db.execSQL(strSQL);
		
		// The whole plist is parsed into a list before any insert runs, so a parse or I/O error is
		// printed and leaves bfx_makes empty while the tables still exist.
		try (InputStream is = thisContext.getAssets().open("makes.plist")) {
			PListParser plParse = new PListParser();
			List<PListParser.Entry> makes = plParse.parse(is);
			
			// entry.key goes into the SQL unquoted as the _id, so it must read as a SQL value; key
			// "3" with string "O'Brien" gives VALUES (3, 'O''Brien').
			for (PListParser.Entry entry: makes) {
				// escape single quotes for the SQL literal
				strSQL = "INSERT INTO bfx_makes (_id, make) VALUES (" + entry.key + ", '" + 
						 entry.string.replace("'", "''") + "')";
				db.execSQL(strSQL);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns insert()'s row id, which is -1 when the insert fails inside insert(), or 0 when an
	 * exception escapes it.
	 */
	public long insertRow(String table_name, ContentValues values) {
		long createRow = 0;
		
		try {
			createRow = getWritableDatabase().insert(table_name, null, values);
			// Closing after each write means the next call reopens the database.
			close();		
		} catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			e.printStackTrace();
			createRow = 0;
		}
		
		return createRow;
	}

	/**
	 * row_id is written straight into the clause, so 12 gives "_id = 12".
	 */
	public void deleteRow(String table_name, long row_id) {
		try {
			getWritableDatabase().delete(table_name, "_id = " + row_id, null);
			close();
		} catch (Exception e) {
			 Log.e("DB ERROR", e.toString());
			 e.printStackTrace();
		}
	}
	
	/**
	 * Each "?" in whereClause is bound, in order, to an entry of whereArgs.
	 */
	public void deleteRow(String table_name, String whereClause, String[] whereArgs) {
		try {
			getWritableDatabase().delete(table_name, whereClause, whereArgs);
			close();
		} catch (Exception e) { 
			 Log.e("DB ERROR", e.toString());
			 e.printStackTrace();
		}
	}
	
	public void updateRow(String table_name, ContentValues values) {
		// Matches the row whose "_id" values carries. If values has no "_id", the clause reads
		// "_id = null", which SQL never matches.
		updateRow(table_name, values, "_id = " + values.getAsLong("_id"), null);
	}
	
	public void updateRow(String table_name, ContentValues values, String whereClause) {
		updateRow(table_name, values, whereClause, null);
	}
	
	/**
	 * Failures are only logged, so callers cannot tell a failed or zero-row update from a
	 * successful one.
	 */
	public void updateRow(String table_name, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			getWritableDatabase().update(table_name, values, whereClause, whereArgs);
			close();
		} catch (Exception e) { 
			 Log.e("DB Error", e.toString());
			 e.printStackTrace();
		}
	}
	
	/**
	 * Gives the first column of the first matching row, as a String or null for SQL NULL, and
	 * gives null when no row matches.
	 */
	public Object loadResult(String table_name, String column, String where_clause) {
		ArrayList<Object> obj = loadObject(table_name, new String[] { column }, where_clause);
		return (obj != null && !obj.isEmpty())?obj.get(0):null;
	}
	
	/**
	 * A null column array selects every column of the table.
	 */
	public ArrayList<Object> loadObject(String table_name, String where_clause) {
		return loadObject(table_name, null, where_clause, null, null, null, null); 
	}
	
	public ArrayList<Object> loadObject(String table_name, String columns[], String whereClause) {
		return loadObject(table_name, columns, whereClause, null, null, null, null);
	}
	
	public ArrayList<Object> loadObject(String table_name, String columns[], String whereClause, String orderBy) {
		return loadObject(table_name, columns, whereClause, null, null, null, orderBy);
	}
	
	public ArrayList<Object> loadObject(String table_name, String columns[], String whereClause, String[] whereArgs, String orderBy) {
		return loadObject(table_name, columns, whereClause, whereArgs, null, null, orderBy);
	}
	
	/**
	 * Reads only the first row of the result; each column value is read with getString. No match,
	 * or an SQLException, yields an empty list; columns {"make"} matching a single row "A" yields
	 * ["A"].
	 */
	public ArrayList<Object> loadObject(String table_name, String columns[], String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
		ArrayList<Object> thisRow = new ArrayList<Object>();
		
		try {
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query(table_name, columns, whereClause, whereArgs, groupBy, having, orderBy);
			cursor.moveToFirst();
			
			// On an empty result moveToFirst leaves the cursor after the last row, so nothing is
			// added.
			if (!cursor.isAfterLast()) {
				int numColumns = cursor.getColumnCount();
				for (int i=0; i<numColumns; i++) {
					thisRow.add(cursor.getString(i));
				}
			}
			cursor.close();
		} catch(SQLException e) {
			Log.e("DB Error", e.toString());
            e.printStackTrace();
		}
		
		// getReadableDatabase hands back an open database, so this close leaves the helper closed
		// after every load.
		if (getReadableDatabase().isOpen()) { close(); }

		return thisRow;
	}
	
	public ArrayList<ArrayList<Object>> loadObjectList(String table_name, String columns[], String orderBy) {
		return loadObjectList(table_name, columns, null, null, null, null, orderBy);
	}
	
	public ArrayList<ArrayList<Object>> loadObjectList(String table_name, String columns[], String whereClause, String orderBy) {
		return loadObjectList(table_name, columns, whereClause, null, null, null, orderBy);
	}
	
	public ArrayList<ArrayList<Object>> loadObjectList(String table_name, String columns[], String whereClause, String[] whereArgs, String orderBy) {
		return loadObjectList(table_name, columns, whereClause, whereArgs, null, null, orderBy);
	}
	
	/**
	 * Returns every matching row, each as a list of Strings in the order of columns; with columns
	 * {"_id","make"} and two rows the result is [["1","A"],["2","B"]].
	 */
	public ArrayList<ArrayList<Object>> loadObjectList(String table_name, String columns[], String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
		ArrayList<ArrayList<Object>> objectList = new ArrayList<ArrayList<Object>>();

		try {
			SQLiteDatabase db = getReadableDatabase();
			
			Cursor cursor = db.query(table_name, columns, whereClause, whereArgs, groupBy, having, orderBy);
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				// A do-while is used because moveToFirst already placed the cursor on the first
				// row.
				do {
					ArrayList<Object> thisRow = new ArrayList<Object>();
					// The column count comes from the columns array, not from the cursor.
					int numColumns = columns.length;
					for (int i=0; i<numColumns; i++) {
						thisRow.add(cursor.getString(i));
					}
					objectList.add(thisRow);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch(SQLException e) {
			Log.e("DB Error", e.toString());
            e.printStackTrace();
		}
	
		// Same close as in loadObject, so the list is built before the database is released.
		if (getReadableDatabase().isOpen()) { close(); }

		return objectList;
	}
}

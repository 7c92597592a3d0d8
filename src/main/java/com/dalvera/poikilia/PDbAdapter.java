package com.dalvera.poikilia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.dalvera.poikilia.model.FileItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Database adapter for the local cache of downloaded items.
 */
public class PDbAdapter {

	private static final String TAG = "PDbAdapter";

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Database creation statements
	 */

	private static final String DATABASE_TABLE_CACHE = "poicache";

	/**
	 * Names are not unique and nothing on insert checks for them, so several rows can share a
	 * name; the index on name only speeds up lookups.
	 */
	private static final String DATABASE_CREATE = "CREATE TABLE "
	    + DATABASE_TABLE_CACHE + " (id INTEGER PRIMARY KEY autoincrement, " + "name TEXT NOT NULL, url TEXT NOT NULL, " + "type INTEGER, bindata BLOB);";

	private static final int DATABASE_VERSION = 1;
	private final Context mCtx;

	
	/**
	 * Returns current database file.
	 * @param ctx
	 * @return
	 */
	public static File getDbFile(Context ctx) {
		// The database file sits on external storage under a path built from the app_id string
		// resource, so changing that resource points the app at a different, empty database.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalvera.poikilia."+ ctx.getString(R.string.app_id)  +"/poikilia");
	} 

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			// The helper gets the absolute path from getDbFile instead of a bare name, so the file
			// is opened there and not in the app's private database folder.
			super(context, getDbFile(context).getAbsolutePath(), null, DATABASE_VERSION);
			
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Database creation sql statement
			db.execSQL(DATABASE_CREATE);
			
			// create index
			db.execSQL("CREATE INDEX name_id_idx ON " + DATABASE_TABLE_CACHE + "(name);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			// Any version change drops the table, so raising DATABASE_VERSION empties the whole
			// cache.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CACHE);
			onCreate(db);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created.
	 * 
	 * @param ctx the Context within which to work
	 */
	public PDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open the cache database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public PDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// Creates the schema, or upgrades it, on first use; throws SQLException if the file cannot
		// be opened.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Must follow open(), because mDbHelper is only set there.
		mDbHelper.close();
	}

	/**
	 * Creates a new cache item. If the item is successfully created returns
	 * the new rowId, otherwise returns -1 to indicate failure.
	 * 
	 * @param name the name of the item
	 * @param fileItem the file record the item belongs to
	 * @param bas the binary data, may be null
	 * @return rowId or -1 if failed
	 */
	public long createCacheItem(final String name, final FileItem fileItem, final ByteArrayOutputStream bas) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("name", name);
		initialValues.put("url", fileItem.mRemoteFile);
		initialValues.put("type", fileItem.mType.toInt());

		// With a null stream, bindata stays NULL in the row.
		if (bas != null) {
			byte [] data = bas.toByteArray();
			initialValues.put("bindata",data);
		}
		return mDb.insert(DATABASE_TABLE_CACHE, null, initialValues);
	}

	public ByteArrayInputStream getCacheItem(final String name) {
		Cursor cursor;
		ByteArrayInputStream b = null;
		try {
			// With duplicate names this returns only the first matching row, and no ordering is
			// given.
			cursor = mDb.query(true, DATABASE_TABLE_CACHE, new String[] { "id", "name", "bindata" }, "name=?",
			    new String[] { name }, null, null, null, null);

			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}

				// Any failure reading the blob is ignored and b stays null, so callers see the
				// same result as for a missing item.
				try {
					b = new ByteArrayInputStream(cursor.getBlob(cursor.getColumnIndexOrThrow("bindata")));
				} catch (Exception e) {
				}
				cursor.close();

			}
		} catch (SQLException sqle) {
			// Query errors are reported as null, just like a missing item.
			return null;
		}
		return b;
	}

	public boolean isCacheItemExist(final String name) {
		try {
			Cursor cursor = mDb.query(true, DATABASE_TABLE_CACHE, new String[] { "id", "name" }, "name=?",
			    new String[] { name }, null, null, null, null);

			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
					return false;
				}
				cursor.close();
				return true;
			}
		} catch (SQLException sqle) {
			return false;
		}
		return false;
	}

	/**
	 * Delete the cache item with the given name
	 * 
	 * @param name name of the item to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteCacheItem(final String name) {
		// Removes every row with this name, including duplicates.
		return mDb.delete(DATABASE_TABLE_CACHE, "name=?", new String[] { name }) > 0;
	}

	/**
	 * Delete all cache items
	 * 
	 * @return true if anything was deleted, false otherwise
	 */
	public boolean deleteCacheItems() {
		return mDb.delete(DATABASE_TABLE_CACHE, null, null) > 0;
	}

	public long countItems() {
		// Counts all rows, so duplicate names are counted more than once.
		return DatabaseUtils.queryNumEntries(mDb, DATABASE_TABLE_CACHE);
	}

}

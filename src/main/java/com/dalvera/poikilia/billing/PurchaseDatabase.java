/*
 * Keeps one row per product id, with a quantity, in the SQLite table purchased. The constructor
 * opens the writable database at once, and it stays open until close. updatePurchase writes and
 * isOwned reads back.
 */
package com.dalvera.poikilia.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases the billing service has confirmed, kept in SQLite. The billing stand-in never
 * confirms one, so every tour answers unpaid.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	/**
	 * _id is the table's primary key, so each product id has at most one row.
	 */
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";
	private static final String PURCHASED_QUANTITY_COL = "quantity";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * Records a confirmed purchase of productId.
	 */
	public void updatePurchase(String productId, int quantity) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		values.put(PURCHASED_QUANTITY_COL, quantity);
		// replace removes any row with the same _id before inserting, so a later call for a
		// product overwrites its quantity.
		mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
	}

	public boolean isOwned(String productId) {
		Cursor cursor = mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_QUANTITY_COL },
				PURCHASED_PRODUCT_ID_COL + "=?", new String[] { productId }, null, null, null);
		try {
			// A product counts as owned only if its row exists with a quantity above 0. An id
			// never written, or written with 0, answers false.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" + PURCHASED_PRODUCT_ID_COL
					+ " TEXT PRIMARY KEY, " + PURCHASED_QUANTITY_COL + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade throws away all stored purchases and recreates the empty table.
			db.execSQL("DROP TABLE IF EXISTS " + PURCHASED_ITEMS_TABLE_NAME);
			onCreate(db);
		}
	}
}

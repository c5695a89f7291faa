/*
 * Manages one SQLite database, "filelist", with three tables: download times for local files,
 * basket items and stored orders. Most methods create a new insideHelper and open the database
 * themselves, so the dbHelper, itemsDB, filesDB and ordersDB fields hold only the handles from the
 * latest call, and close() closes that latest helper. Methods that change the basket update the
 * main screen's badge and rebuild the static BasketGetParameter and PromoGetParameter strings of
 * item IDs. The schema version follows the app version, and an upgrade adds basket columns that
 * are missing.
 */
package gr.cyravio.pc1.objects;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gr.cyravio.pc1.activities.NewMain;
import gr.cyravio.pc1.fragments.Basket;
import gr.cyravio.statics.nvkActivities;
import gr.cyravio.statics.nvkErrorHandler;
import gr.cyravio.statics.nvkGeneral;

import java.io.File;

public class DBHelper {

	/**
	 * Every basket item ID joined with "|"; for example, rows A and B give "A|B". Rebuilt by
	 * FixBasketGETParameter.
	 */
	public static String BasketGetParameter = "";
	/**
	 * Only the IDs of promo rows, joined with ",".
	 */
	public static String PromoGetParameter = "";
	final Context ctx;
	private insideHelper dbHelper;
	private SQLiteDatabase itemsDB;

	private SQLiteDatabase filesDB;
	private SQLiteDatabase ordersDB;
	private final String[] fileRow = new String[] { KEY_FILENAME, KEY_FILEAGE };

	public DBHelper(Context _ctx) {
		ctx = _ctx;
	}

	private static final String DB_NAME = "filelist";

	private static final String FILE_TABLE = "files";
	private static final String KEY_ID = "_id";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_FILEAGE = "fileage";

	/**
	 * fileage holds System.currentTimeMillis from when the row was written.
	 */
	private static final String DB_CREATE = "CREATE TABLE " + FILE_TABLE + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_FILENAME + " TEXT, " + KEY_FILEAGE + " INTEGER)";

	private static final String TABLE_BASKET = "basket";
	private static final String KEY_ITEM_ID = "itemID";
	private static final String KEY_ITEM_QUANTITY = "itemQuantity";
	private static final String KEY_ITEM_PRICE = "itemPrice";
	private static final String KEY_ITEM_TITLE = "itemTitle";
	private static final String KEY_ITEM_IMAGE = "itemImage";
	private static final String KEY_ITEM_AVAILABILITY = "itemAvailability";
	private static final String KEY_ITEM_IS_PROMO = "isItemPromo";

	private static final String DB_CREATE_BASKET = "CREATE TABLE " + TABLE_BASKET + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_ITEM_ID +
			" TEXT, " + KEY_ITEM_QUANTITY + " INTEGER, " + KEY_ITEM_PRICE + " LONG, " + KEY_ITEM_TITLE + " TEXT, " + KEY_ITEM_IMAGE + " TEXT, " + KEY_ITEM_AVAILABILITY +
			" TEXT, " + KEY_ITEM_IS_PROMO + " INTEGER)";

	private static final String TABLE_ORDERS = "orders";
	private static final String KEY_ORDER_ID = "orderID";
	private static final String KEY_ORDER_PRICE = "totalprice";
	private static final String KEY_ORDER_QTY = "totalitems";
	private static final String KEY_ORDER_STATUS = "orderstatus";

	private static final String DB_CREATE_ORDERS = "CREATE TABLE " + TABLE_ORDERS + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_ORDER_ID + " TEXT, " +
			KEY_ORDER_PRICE + " LONG, " + KEY_ORDER_QTY + " INTEGER, " + KEY_ORDER_STATUS + " INTEGER)";

	/**
	 * Opens for writing and returns this for chaining; the caller ends with close().
	 */
	public DBHelper open() throws SQLException {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		return this;
	}

	public DBHelper openRO() throws SQLException {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Returns true only when the local file exists and its recorded time is under 172800000 ms (48
	 * hours) old. Otherwise it writes a row with the current time and returns false, which tells
	 * the caller to fetch again. Example: a file recorded 50 hours ago gives a difference of
	 * 180000000, which is at least 172800000, so the row is renewed and false is returned.
	 */
	public boolean initializeFile(String filename) {
		Boolean backtoCaller = false;
		File checkFile = ctx.getFileStreamPath(filename);

		if (checkFile.exists()) {
			dbHelper = new insideHelper(ctx);
			filesDB = dbHelper.getReadableDatabase();
			Cursor fileC = filesDB.query(FILE_TABLE, fileRow, KEY_FILENAME + " =?", new String[] { String.valueOf(filename) }, null, null, null);
			fileC.moveToFirst();
			Long OldFileTimeStamp = fileC.getLong(fileC.getColumnIndex(KEY_FILEAGE));
			Long currentTimeStamp = System.currentTimeMillis();

			if (currentTimeStamp - OldFileTimeStamp >= 172800000) {
				backtoCaller = false;
				ContentValues fileData = new ContentValues();
				fileData.put(KEY_FILENAME, filename);
				fileData.put(KEY_FILEAGE, System.currentTimeMillis());
				// Deleting before inserting keeps one row for this filename on this path.
				filesDB.delete(FILE_TABLE, KEY_FILENAME + "=?", new String[] { String.valueOf(filename) });
				filesDB.insert(FILE_TABLE, null, fileData);
				filesDB.close();
			} else
				backtoCaller = true;
		} else {
			dbHelper = new insideHelper(ctx);
			filesDB = dbHelper.getWritableDatabase();
			ContentValues fileData = new ContentValues();
			fileData.put(KEY_FILENAME, filename);
			fileData.put(KEY_FILEAGE, System.currentTimeMillis());
			filesDB.insert(FILE_TABLE, null, fileData);
			backtoCaller = false;
			filesDB.close();
		}

		return backtoCaller;
	}

	/**
	 * Deletes from storage every file whose recorded time is 48 hours or more old. Only the files
	 * are removed; their table rows stay.
	 */
	public void checkOldFiles() {
		dbHelper = new insideHelper(ctx);
		filesDB = dbHelper.getWritableDatabase();
		Cursor fileC = filesDB.query(FILE_TABLE, fileRow, null, null, null, null, null);
		fileC.moveToFirst();
		Long currentTimeStamp = System.currentTimeMillis();
		fileC.moveToFirst();
		while (fileC.isAfterLast() == false) {
			Long OldFileTimeStamp = fileC.getLong(fileC.getColumnIndex(KEY_FILEAGE));
			Long TimeStampDiff = currentTimeStamp - OldFileTimeStamp;
			String currentFile = fileC.getString(fileC.getColumnIndex(KEY_FILENAME));
			if (TimeStampDiff >= 172800000) {
				File checkFile = ctx.getFileStreamPath(currentFile);
				checkFile.delete();
			}
			fileC.moveToNext();
		}

		filesDB.close();
	}

	/**
	 * Inserts a new basket row when the item ID is not yet present; otherwise it adds the quantity
	 * to the stored one. Example: 2 in the basket plus 3 stores 5. Because quantity is reassigned,
	 * the analytics event then reports 5, not 3.
	 */
	public void addItemToOrder(String addedItemID, String addedItemTitle, Float addedItemPrice, Integer quantity, String itemImage, String itemAvailability, int isPromo) {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		ContentValues itemData;
		Cursor qtyC = itemsDB.rawQuery("SELECT " + KEY_ITEM_QUANTITY + " from " + TABLE_BASKET + " where " + KEY_ITEM_ID + "=?", new String[] { String.valueOf(addedItemID) });
		if (qtyC.getCount() < 1) {
			itemData = new ContentValues();
			itemData.put(KEY_ITEM_ID, addedItemID);
			itemData.put(KEY_ITEM_TITLE, addedItemTitle);
			itemData.put(KEY_ITEM_PRICE, addedItemPrice);
			itemData.put(KEY_ITEM_QUANTITY, quantity);
			itemData.put(KEY_ITEM_IMAGE, itemImage);
			itemData.put(KEY_ITEM_AVAILABILITY, itemAvailability);
			itemData.put(KEY_ITEM_IS_PROMO, isPromo);
			itemsDB.insert(TABLE_BASKET, null, itemData);
		} else {
			qtyC.moveToFirst();
			Integer qtyInBasket = qtyC.getInt(qtyC.getColumnIndex("itemQuantity"));
			quantity = qtyInBasket + quantity;
			itemsDB.execSQL("UPDATE " + TABLE_BASKET + " SET " + KEY_ITEM_QUANTITY + "=? where " + KEY_ITEM_ID + "=?",
					new Object[] { String.valueOf(quantity), String.valueOf(addedItemID) });
		}
		itemsDB.close();
		// After the write, the badge is refreshed, the Basket fragment is flagged to reload and
		// the ID strings are rebuilt.
		UpdateNewMainBasketBadge();
		Basket.IS_UPDATE_BASKET = true;
		FixBasketGETParameter(true);

		// Sends a basket event whose label is the ID and title and whose value is the new stored
		// quantity.
		new Analytics().SendEvent(ctx, "Καλάθι", "Προσθήκη στο Καλάθι", addedItemID + " " + addedItemTitle, quantity);

	}

	public int getTotalQuantity() {
		int retQnt = 0;
		dbHelper = new insideHelper(ctx);
		SQLiteDatabase qntDB = dbHelper.getWritableDatabase();
		// An aggregate with no GROUP BY always returns exactly one row, so the sum is read from
		// column 0 of that row.
		Cursor qtyC = qntDB.rawQuery("SELECT sum(" + KEY_ITEM_QUANTITY + ") from " + TABLE_BASKET + " ", null);
		if (qtyC.getCount() >= 1) {
			qtyC.moveToFirst();
			retQnt = qtyC.getInt(0);

		}
		qntDB.close();
		return retQnt;
	}

	public void deleteItemFromBasket(String idToDelete) {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		itemsDB.execSQL("DELETE FROM " + TABLE_BASKET + " WHERE " + KEY_ITEM_ID + "=?", new Object[] { String.valueOf(idToDelete) });
		itemsDB.close();
		UpdateNewMainBasketBadge();
		FixBasketGETParameter(true);
	}

	/**
	 * Sets an absolute quantity for an item that must already be in the basket. The UPDATE is
	 * skipped when the value is unchanged, but the badge and the ID strings are refreshed either
	 * way.
	 */
	public void changeQuantity(Integer quantity, String itemID) {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		Cursor qtyC = itemsDB.rawQuery("SELECT " + KEY_ITEM_QUANTITY + " from " + TABLE_BASKET + " where " + KEY_ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
		qtyC.moveToFirst();
		Integer currentQuantity = Integer.parseInt(qtyC.getString(qtyC.getColumnIndex(KEY_ITEM_QUANTITY)));
		if (currentQuantity.intValue() != quantity.intValue()) {
			itemsDB.execSQL("UPDATE " + TABLE_BASKET + " SET " + KEY_ITEM_QUANTITY + "=? where " + KEY_ITEM_ID + "=?",
					new Object[] { String.valueOf(quantity), String.valueOf(itemID) });
		}
		itemsDB.close();
		UpdateNewMainBasketBadge();
		FixBasketGETParameter(true);
	}

	/**
	 * Overwrites the stored price with the given string. The badge and the ID strings are not
	 * touched.
	 */
	public void changePrice(String itemID, String price) {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		Cursor priceC = itemsDB.rawQuery("SELECT " + KEY_ITEM_PRICE + " from " + TABLE_BASKET + " where " + KEY_ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
		priceC.moveToFirst();
		itemsDB.execSQL("UPDATE " + TABLE_BASKET + " SET " + KEY_ITEM_PRICE + "=? where " + KEY_ITEM_ID + "=?",
				new Object[] { String.valueOf(price), String.valueOf(itemID) });
		itemsDB.close();
		dbHelper.close();
	}

	/**
	 * Returns the stored price, as a string, of the row with this item ID.
	 */
	public String getSingleBasketItem(String per) {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getReadableDatabase();
		Cursor itemC = itemsDB.rawQuery("SELECT " + KEY_ITEM_PRICE + " from " + TABLE_BASKET + " where " + KEY_ITEM_ID + "=?", new String[] { String.valueOf(per) });
		itemC.moveToFirst();
		String price = itemC.getString(itemC.getColumnIndex(KEY_ITEM_PRICE));
		itemC.close();
		dbHelper.close();
		return price;
	}

	/**
	 * Returns an open cursor with columns in the listed order. The caller closes the cursor and
	 * then this DBHelper, as FixBasketGETParameter does.
	 */
	public Cursor getBasketItems() {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getReadableDatabase();
		String[] basketList = new String[] { KEY_ITEM_ID, KEY_ITEM_TITLE, KEY_ITEM_QUANTITY, KEY_ITEM_PRICE, KEY_ITEM_IMAGE, KEY_ID, KEY_ITEM_AVAILABILITY, KEY_ITEM_IS_PROMO };
		return itemsDB.query(TABLE_BASKET, basketList, null, null, null, null, null);

	}

	/**
	 * Clears all basket rows without updating the badge or the ID strings; callers that need them
	 * call FixBasketGETParameter.
	 */
	public void emptyBasket() {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		itemsDB.execSQL("DELETE FROM " + TABLE_BASKET);
		itemsDB.close();
	}

	public void emptyOrders() {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		itemsDB.execSQL("DELETE FROM " + TABLE_ORDERS);
		itemsDB.close();
	}

	/**
	 * Removes any row with the same order ID before inserting, so this method keeps one row for
	 * each order ID.
	 */
	public void addOrder(String parsedR, Float totalPrice, Integer totalItems, String orderStatus) {
		dbHelper = new insideHelper(ctx);
		ordersDB = dbHelper.getWritableDatabase();
		ordersDB.execSQL("DELETE FROM " + TABLE_ORDERS + " WHERE " + KEY_ORDER_ID + "=?", new Object[] { String.valueOf(parsedR) });
		ContentValues orderData = new ContentValues();
		orderData.put(KEY_ORDER_ID, parsedR);
		orderData.put(KEY_ORDER_PRICE, totalPrice);
		orderData.put(KEY_ORDER_QTY, totalItems);
		orderData.put(KEY_ORDER_STATUS, orderStatus);
		ordersDB.insert(TABLE_ORDERS, null, orderData);
		ordersDB.close();
	}

	public Cursor returnOrders() {
		dbHelper = new insideHelper(ctx);
		ordersDB = dbHelper.getReadableDatabase();
		String[] ordersList = new String[] { KEY_ORDER_ID, KEY_ORDER_PRICE, KEY_ORDER_QTY, KEY_ID };
		// Ascending _id gives the orders in insertion order.
		return ordersDB.query(TABLE_ORDERS, ordersList, null, null, null, null, KEY_ID + " ASC");
	}

	private static class insideHelper extends SQLiteOpenHelper {

		insideHelper(Context context) {
			// The schema version is the number from nvkGeneral.getVersionInt, so any rise in it
			// triggers onUpgrade.
			super(context, DB_NAME, null, Integer.valueOf(nvkGeneral.getVersionInt(context.getApplicationContext())));
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE);
			db.execSQL(DB_CREATE_BASKET);
			db.execSQL(DB_CREATE_ORDERS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (!existsColumnInTable(db, TABLE_BASKET, KEY_ITEM_AVAILABILITY)) {
				try {
					db.execSQL("ALTER TABLE " + TABLE_BASKET + " ADD COLUMN " + KEY_ITEM_AVAILABILITY + " TEXT null;");
				} catch (Exception ex) {
				}
			}
			if (!existsColumnInTable(db, TABLE_BASKET, KEY_ITEM_IS_PROMO)) {
				try {
					db.execSQL("ALTER TABLE " + TABLE_BASKET + " ADD COLUMN " + KEY_ITEM_IS_PROMO + " INTEGER;");
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Works only when the current activity is NewMain. Any other activity, or none, throws here
	 * and the exception is swallowed.
	 */
	public void UpdateNewMainBasketBadge() {
		try {
			((NewMain) nvkActivities.currentActivity).UpdateBasketBadge();
		} catch (Exception e) {
			// We will get an exception if the activity that call this method is
			// not NewMain
		}
	}

	/**
	 * Overwrites the stored availability text for the item. The badge and the ID strings are not
	 * touched.
	 */
	public void changeAvailability(String itemID, String availability) {
		dbHelper = new insideHelper(ctx);
		itemsDB = dbHelper.getWritableDatabase();
		Cursor priceC = itemsDB.rawQuery("SELECT " + KEY_ITEM_AVAILABILITY + " from " + TABLE_BASKET + " where " + KEY_ITEM_ID + "=?", new String[] { String.valueOf(itemID) });
		priceC.moveToFirst();
		itemsDB.execSQL("UPDATE " + TABLE_BASKET + " SET " + KEY_ITEM_AVAILABILITY + "=? where " + KEY_ITEM_ID + "=?",
				new Object[] { String.valueOf(availability), String.valueOf(itemID) });
		itemsDB.close();
		dbHelper.close();
	}

	/**
	 * LIMIT 0 returns no rows, but the cursor still carries the table's column names, so
	 * getColumnIndex returning -1 means the column is absent. If the query fails, the error goes
	 * to PostError and the column counts as absent.
	 */
	private static boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
		boolean returnValue = false;
		Cursor mCursor;
		try {
			mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
		} catch (Exception ex) {
			nvkErrorHandler.PostError(ex);
			return returnValue;
		}

		if (mCursor != null) {
			int checkColumnIndex = -1;
			try {
				checkColumnIndex = mCursor.getColumnIndex(columnToCheck);
			} catch (Exception ex) {
			}
			if (checkColumnIndex != -1)
				return true;
		}

		try {
			mCursor.close();
		} catch (Exception ex) {
		}
		return returnValue;
	}

	/**
	 * Both strings are reset first and then rebuilt in row order. Example: rows A (not promo), B
	 * (promo) and C (promo) give "A|B|C" and "B,C". When closeAfter is true, the helper opened by
	 * getBasketItems is closed. An exception in the middle leaves whatever was built up to that
	 * point.
	 */
	public void FixBasketGETParameter(boolean closeAfter) {
		try {
			// Get basket
			BasketGetParameter = "";
			PromoGetParameter = "";
			Cursor basketC = getBasketItems();
			if (basketC.getCount() > 0) {
				basketC.moveToFirst();

				if (basketC != null) {
					while (!basketC.isAfterLast()) {
						String productID = basketC.getString(basketC.getColumnIndex(DBHelper.KEY_ITEM_ID));
						// A value of 0 means not promo; any other value marks the row as promo.
						boolean isPromo = basketC.getInt(basketC.getColumnIndex(DBHelper.KEY_ITEM_IS_PROMO)) == 0 ? false : true;

						if (isPromo)
							PromoGetParameter += (PromoGetParameter.length() > 0 ? "," : "") + productID;
						BasketGetParameter += (BasketGetParameter.length() > 0 ? "|" : "") + productID;
						basketC.moveToNext();
					}
				}
			}
			basketC.close();

			if (closeAfter)
				close();
		} catch (Exception ex) {
			nvkErrorHandler.PrintError(ex);
		}
	}

}

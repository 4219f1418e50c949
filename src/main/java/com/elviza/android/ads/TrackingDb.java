/*
 * Keeps ad-auction tracking records in a local SQLite database with two tables: one row per
 * auction, keyed by an autoincrement aucPkId, and many item rows that point back to that key. A
 * single shared instance comes from getInstance and is released by closeDb, and it owns the open
 * helper that builds the schema and indexes when the file is first created. createAuction and
 * createAuctionItem write records, and an item creates its parent auction when none exists yet.
 * getAllAuctions rebuilds auctions with their items attached, and deleteAllAuctions empties both
 * tables once a batch has been delivered. Each operation runs in a transaction, and failures are
 * logged and swallowed rather than thrown.
 */
package com.elviza.android.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TrackingDb {

    private static final String TAG = "TrackingDb";
    private static final String AUCTION_TABLE = "chocolate_auction";
    private static final String AUCTION_ITEM_TABLE = "chocolate_auction_item";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * file is opened.
     */
    private static final int DB_VERSION = 1;
    final private DbOpenHelper dbHelper;

    /**
     * Set by getInstance and cleared by closeDb, so the first getInstance after a close builds a
     * fresh helper.
     */
    private static TrackingDb instance;

    private TrackingDb(Context ctx) {
        // DbOpenHelper ignores the name and factory arguments; it always uses getDbName() and the
        // default cursor factory.
        dbHelper = new DbOpenHelper(ctx, null, null, DB_VERSION);
    }

    /**
     * Each index is dropped in its own try block, so if the first drop fails it is logged and the
     * second is still attempted.
     */
    private void dropIndexes(SQLiteDatabase db) {
        try {
            String dropSqlAuction = String.format("drop INDEX %s", AUCTION_TABLE + "_auctionIdIndex");
            db.execSQL(dropSqlAuction);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error dropping database index: ", throwable);
        }

        try {
            String dropSqlItem = String.format("drop INDEX %s", AUCTION_ITEM_TABLE + "_aucPkIdIndex");
            db.execSQL(dropSqlItem);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error dropping database index: ", throwable);
        }
    }

    /**
     * With "if exists" a table that is already gone is a no-op. deleteAllAuctions calls this
     * inside its transaction just before it rebuilds the schema.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + AUCTION_TABLE);
        db.execSQL("drop table if exists " + AUCTION_ITEM_TABLE);
    }

    /**
     * Returns the largest aucPkId now stored, or 0 when the query throws. deleteAllAuctions reads
     * it before deleting, so the value reflects the rows about to be removed.
     */
    private int getCurrentPrimaryKey(SQLiteDatabase db) {
        int max = 0;
        try {
            String sql = String.format("select max(aucPkId) from %s", AUCTION_TABLE);
            Cursor cursor = db.rawQuery(sql, null);
            // if there is an existing row, get the generated primary key
            if (cursor != null) {
                // An aggregate max() query yields exactly one row, so moveToFirst lands on it even
                // when the table is empty.
                cursor.moveToFirst();
                max = cursor.getInt(0);
            }
            cursor.close();
        } catch (Throwable th) {
            ChocolateLogger.e(TAG, "getCurrentPrimaryKey(): ", th);
        }
        return max;
    }

    /**
     * Inserts an auction row and writes the generated key back into auction.pkId. A nonzero pkId
     * marks an auction that is already stored, so it is skipped and no second row is made. If an
     * exception is thrown before the insert, pkId stays 0.
     */
    synchronized public void createAuction(Auction auction) {
        if (auction.pkId != 0) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            // The values carry no aucPkId, so replace acts as an insert, and SQLite assigns the
            // next autoincrement key and returns it as the row id.
            long rowId = db.replace(AUCTION_TABLE, null, toContentValues(auction));
            db.setTransactionSuccessful();

            // The row id equals aucPkId because an INTEGER PRIMARY KEY column is an alias of the
            // SQLite rowid.
            auction.pkId = (int) rowId;
            ChocolateLogger.i(TAG, "inserted auction: rowId: " + rowId);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error in storing: ", throwable);
        } finally {
            if (db != null) {
                try {
                    // endTransaction commits only when setTransactionSuccessful has run; otherwise
                    // the insert is rolled back. Any error while ending the transaction is
                    // ignored.
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Maps item fields onto item-table columns. gdprStatus goes to extra2 and pfr to extra3, and
     * toAuctionItem reads them back from the same columns. The id column is left out, so each
     * replace inserts a new row with a generated id.
     */
    private ContentValues toContentValues(AuctionItem auctionItem) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("aucPkId", auctionItem.auctionPk);
        contentValues.put("auctionId", auctionItem.auctionId);
        contentValues.put("auctionSecret", auctionItem.auctionSecret);
        contentValues.put("extra1", auctionItem.extra1);
        contentValues.put("extra2", auctionItem.gdprStatus);
        contentValues.put("extra3", auctionItem.pfr);
        contentValues.put("measure", auctionItem.measure);
        contentValues.put("partnerId", auctionItem.partnerId);
        contentValues.put("pri", auctionItem.pri);
        contentValues.put("responseTime", auctionItem.responseTime);
        contentValues.put("timestamp", auctionItem.timestamp);
        contentValues.put("auctionSecret", auctionItem.auctionSecret);
        contentValues.put("yield", auctionItem.yield);
        return contentValues;
    }

    /**
     * Stores an item under the auction that has the same auctionId, creating that auction first
     * when none exists, then writes the new row id into auctionItem.id. An item whose id is
     * already nonzero is skipped. Java monitors are reentrant, so the nested synchronized calls
     * reuse this lock, and the lookup, auction creation and insert run with no other synchronized
     * caller in between.
     */
    synchronized public void createAuctionItem(AuctionItem auctionItem) {
        if (auctionItem.id != 0) {
            return;
        }
        // Example: for two items with auctionId "a", the first creates auction row 1 and the
        // second finds that row, so both get auctionPk 1.
        Auction auction = getAuctionByAuctionId(auctionItem.auctionId);

        if (auction == null) {
            auction = new Auction();
            auction.sdkVersion = "4.6.0";
            auction.auctionId = auctionItem.auctionId;
            createAuction(auction);
        }
        // If createAuction failed, pkId is still 0 and the item is stored with aucPkId 0.
        // Autoincrement keys start at 1, so no auction row matches it.
        auctionItem.auctionPk = auction.pkId;

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();
            long rowId = db.replace(AUCTION_ITEM_TABLE, null, toContentValues(auctionItem));
            db.setTransactionSuccessful();

            auctionItem.id = (int) rowId;
            ChocolateLogger.i(TAG, "inserted auction item: rowId: " + rowId);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error in storing: ", throwable);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Empties both tables in one transaction and returns the number of item rows removed. It
     * returns 0 when anything throws, and in that case the deletes are rolled back.
     */
    synchronized public int deleteAllAuctions() {
        SQLiteDatabase db = null;
        int numDeleted = 0;
        try {
            db = dbHelper.getWritableDatabase();

            db.beginTransaction();

            int maxPk = getCurrentPrimaryKey(db);
            // Passing "1" as the where clause matches every row and makes delete report how many
            // rows it removed.
            int deleted = db.delete(AUCTION_TABLE, "1", null);
            int deletedItems = db.delete(AUCTION_ITEM_TABLE, "1", null);
            numDeleted = deletedItems;

            ChocolateLogger.d(TAG, "pk max: " + maxPk + " deleted " + deleted + " auctions. " + deletedItems + " auction items.");

            // recreate the tables once the primary keys have grown past 64
            if (maxPk > 64) {
                // Dropping and recreating the tables resets their AUTOINCREMENT counters, which a
                // plain delete keeps, so new auctions start again at key 1. For example, a max key
                // of 65 triggers the rebuild and 64 does not.
                dropTables(db);
                createTables(db);
                createIndexes(db);
            }
            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error in deleting all rss: ", throwable);
            // Returning inside catch still runs the finally block, which ends the transaction
            // without the success mark and so discards the deletes.
            return 0;
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
        return numDeleted;
    }

    /**
     * Reads every auction and attaches its items by querying the item table with each auction's
     * aucPkId. If an error occurs part way through, the auctions gathered so far are returned,
     * possibly none.
     */
    synchronized public List<Auction> getAllAuctions() {

        List<Auction> auctionList = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = String.format("select * from %s", AUCTION_TABLE);

            db.beginTransaction();
            Cursor cursor = db.rawQuery(sql, null);

            ContentValues cv = new ContentValues();

            while (cursor.moveToNext()) {
                // The same ContentValues is reused for each row; every column of the current row
                // is put into it, so the previous row's values are overwritten.
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                Auction auction = toAuction(cv);
                auctionList.add(auction);
                // This runs while the outer cursor is still open and nests its own transaction
                // inside the one begun above.
                List<AuctionItem> items = getAuctionItemsByPk(auction.pkId);
                auction.items.addAll(items);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error in getting all auctions: ", throwable);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
        return auctionList;
    }

    /**
     * Returns the items whose aucPkId equals auctionPk, or an empty list when none match or the
     * query fails.
     */
    private List<AuctionItem> getAuctionItemsByPk(int auctionPk) {
        List<AuctionItem> auctionItemList = new ArrayList<>();
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = String.format("select * from %s where aucPkId = " + auctionPk, AUCTION_ITEM_TABLE);

            db.beginTransaction();
            Cursor cursor = db.rawQuery(sql, null);

            ContentValues cv = new ContentValues();
            while (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                AuctionItem auctionItem = toAuctionItem(cv);
                auctionItemList.add(auctionItem);
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error in getting auction items: ", throwable);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
        return auctionItemList;
    }

    /**
     * Looks up the auction through a bound auctionId parameter and converts only the first
     * matching row. Returns null when nothing matches or the query fails. Items are not loaded
     * here, so the returned auction's items list is empty.
     */
    synchronized public Auction getAuctionByAuctionId(String auctionId) {

        Auction auction = null;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getReadableDatabase();
            String sql = String.format("select * from %s where auctionId = ?", AUCTION_TABLE);
            db.beginTransaction();

            Cursor cursor = db.rawQuery(sql, new String[]{auctionId});

            ContentValues cv = new ContentValues();

            if (cursor.moveToNext()) {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                auction = toAuction(cv);
            }
            cursor.close();

            db.setTransactionSuccessful();
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error in getting auction: ", throwable);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }
        return auction;
    }

    /**
     * Creates the single instance on the first call. Later calls ignore ctx and return the same
     * object, so the context from the first call is the one handed to the helper.
     */
    synchronized static TrackingDb getInstance(Context ctx) {
        if (instance == null) {
            instance = new TrackingDb(ctx);
        }
        return instance;
    }

    /**
     * Closes the helper's database and drops the shared instance; the next getInstance reopens the
     * file through a new helper. It locks the class rather than the instance, so it does not wait
     * for an instance method that is running.
     */
    synchronized public static void closeDb() {
        if (instance != null && instance.dbHelper != null) {
            instance.dbHelper.close();
            instance = null;
            ChocolateLogger.d(TAG, "database closed");
        }
    }

    /**
     * Opens the file named by getDbName and builds the schema when that file is first created.
     */
    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, TrackingDb.getDbName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
            createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // On a version change the auction table is dropped and onCreate rebuilds the schema.
            // createTables and createIndexes log and continue when a statement fails, so a table
            // or index that survives does not abort the upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + AUCTION_TABLE);
            onCreate(db);
        }
    }

    /**
     * Both tables are created in one try block, so if the first statement fails the second is not
     * attempted. Errors are logged, not thrown. In the item table, aucPkId links each item to its
     * auction and defaults to 0.
     */
    private void createTables(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE " + AUCTION_TABLE + " ( " +
                    "aucPkId INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "auctionId TEXT, " +
                    "sdkVersion TEXT " +
                    ")");
            db.execSQL("CREATE TABLE " + AUCTION_ITEM_TABLE + " ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "aucPkId INTEGER DEFAULT 0, " +
                    "partnerId TEXT, " +
                    "measure TEXT, " +
                    "responseTime TEXT, " +
                    "yield TEXT, " +
                    "pri TEXT, " +
                    "auctionId TEXT, " +
                    "auctionSecret TEXT, " +
                    "timestamp TEXT, " +
                    "extra1 TEXT, " +
                    "extra2 TEXT, " +
                    "extra3 TEXT " +
                    "); ");
        } catch (Throwable th) {
            ChocolateLogger.e(TAG, "Error creating database.  Very bad: ", th);
        }
    }

    /**
     * Indexes auctionId for getAuctionByAuctionId and aucPkId for getAuctionItemsByPk. Each index
     * has its own try block, so one failure does not skip the other.
     */
    private void createIndexes(SQLiteDatabase db) {
        String indexStr;
        try {
            indexStr = String.format("CREATE INDEX %s ON %s(%s);",
                    AUCTION_TABLE + "_auctionIdIndex", AUCTION_TABLE, "auctionId");
            db.execSQL(indexStr);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error creating database index: ", throwable);
        }

        try {
            indexStr = String.format("CREATE INDEX %s ON %s(%s);",
                    AUCTION_ITEM_TABLE + "_aucPkIdIndex", AUCTION_ITEM_TABLE, "aucPkId");
            db.execSQL(indexStr);
        } catch (Throwable throwable) {
            ChocolateLogger.e(TAG, "Error creating database index: ", throwable);
        }
    }

    public static final String getDbName() {
        return "chocolate_mediation_history.db";
    }

    /**
     * In-memory form of an auction row. pkId 0 means the auction is not yet stored, and items is
     * filled only by getAllAuctions.
     */
    static class Auction {
        int pkId;
        String auctionId;
        String sdkVersion;

        List<AuctionItem> items = new ArrayList<>(32);
    }

    /**
     * In-memory form of an item row. id 0 means the item is not yet stored; gdprStatus and pfr
     * live in the columns extra2 and extra3.
     */
    static class AuctionItem {
        int id;
        int auctionPk;
        String partnerId;
        String measure;
        String responseTime;
        String yield;
        String pri;
        String auctionId;
        String auctionSecret;
        String timestamp;
        String extra1;
        String gdprStatus;
        String pfr;
    }

    /**
     * The inverse of toContentValues(AuctionItem), which also reads back the generated id. The
     * columns extra2 and extra3 return to gdprStatus and pfr.
     */
    private AuctionItem toAuctionItem(ContentValues cv) {
        AuctionItem auctionItem = new AuctionItem();
        auctionItem.auctionPk = cv.getAsInteger("aucPkId");
        auctionItem.auctionId = cv.getAsString("auctionId");
        auctionItem.auctionSecret = cv.getAsString("auctionSecret");
        auctionItem.id = cv.getAsInteger("id");
        auctionItem.measure = cv.getAsString("measure");
        auctionItem.partnerId = cv.getAsString("partnerId");
        auctionItem.pri = cv.getAsString("pri");
        auctionItem.responseTime = cv.getAsString("responseTime");
        auctionItem.timestamp = cv.getAsString("timestamp");
        auctionItem.yield = cv.getAsString("yield");
        auctionItem.extra1 = cv.getAsString("extra1");
        auctionItem.gdprStatus = cv.getAsString("extra2");
        auctionItem.pfr = cv.getAsString("extra3");

        return auctionItem;
    }

    /**
     * Rebuilds an auction from a row without its items; getAllAuctions attaches them afterwards.
     */
    private Auction toAuction(ContentValues cv) {
        Auction auction = new Auction();
        auction.auctionId = cv.getAsString("auctionId");
        auction.pkId = cv.getAsInteger("aucPkId");
        auction.sdkVersion = cv.getAsString("sdkVersion");
        return auction;
    }

    /**
     * Leaves out aucPkId, so SQLite assigns a new key on each insert.
     */
    private ContentValues toContentValues(Auction auction) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("auctionId", auction.auctionId);
        contentValues.put("sdkVersion", auction.sdkVersion);
        return contentValues;
    }
}

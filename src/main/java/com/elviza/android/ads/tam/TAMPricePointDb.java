/*
 * Stores price points (a key name, an encoded key name and a float price) in one SQLite table,
 * reached through a shared instance from getInstance. insertPricePoints and deleteAll set the
 * updating flag while they run, work inside a transaction and refresh cachedCount, so getCount
 * usually answers without a query. The instance methods other than isUpdating are synchronized, so
 * reads wait for a running write, while isUpdating can be checked without waiting. Exceptions
 * reaching a method are logged and not rethrown: writes roll back, and lookups return null or an
 * empty list. closeDb closes the helper and drops the instance, so the next getInstance builds a
 * new one.
 */
package com.elviza.android.ads.tam;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elviza.android.ads.ChocolateLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class TAMPricePointDb
{
    private static final String logTag = "PricePointDb";

    /**
     * Created lazily by getInstance and cleared by closeDb; both are static synchronized, so they
     * lock on the class.
     */
    private static TAMPricePointDb instance = null;
    private static final int dbVersion = 1;
    private static final String tableName = "price_point";
    private static final String idColumn = "id";
    private static final String keyNameColumn = "key_name";
    private static final String encodedKeyNameColumn = "encoded_key_name";
    private static final String priceColumn = "price";

    private DbOpenHelper dbHelper;
    /**
     * True while insertPricePoints or deleteAll runs; isUpdating reads it without taking the
     * instance lock.
     */
    private AtomicBoolean updating = new AtomicBoolean(false);
    /**
     * Row count kept after writes or after the first count query; null means unknown and makes
     * getCount query the table.
     */
    private Integer cachedCount = null;

    private TAMPricePointDb(Context context)
    {
        // The helper's constructor passes getDbName() and a null factory to its superclass, so the
        // name and factory given here are not used.
        dbHelper = new DbOpenHelper(context, null, null, dbVersion);
    }

    private class DbOpenHelper extends SQLiteOpenHelper
    {
        public DbOpenHelper(
                Context context,
                String name,
                SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, getDbName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The table is created before the indexes because the indexes refer to it.
            createTable(db);
            createIndexes(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldv, int newv)
        {
            // Any version change discards every stored price point and rebuilds the empty schema.
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        }
    }

    private void dropTable(SQLiteDatabase db)
    {
        // Called only from deleteAll, inside its transaction.
        db.execSQL("drop table if exists " + tableName);
    }

    private void createTable(SQLiteDatabase db)
    {
        try
        {
            // The column names here are written out literally and must match the column constants,
            // which toContentValues and the indexes use.
            String sql = String.format(
                    "CREATE TABLE %s (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "key_name TEXT, " +
                            "encoded_key_name TEXT, " +
                            "price REAL ); ",
                    tableName);
            // Errors are logged and not rethrown, so callers go on even if the table was not
            // created.
            db.execSQL(sql);
        } catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "Error creating database: ", e);
        }
    }

    private void createIndexes(SQLiteDatabase db)
    {

        try
        {
            // Indexes on both key columns serve getPricePointBy, which matches on either column.
            String sql = String.format(
                    "CREATE INDEX %s ON %s(%s);",
                    tableName + "_keyIndex",
                    tableName,
                    keyNameColumn);
            db.execSQL(sql);
        } catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "Error creating database index: ", e);
        }

        // A separate try block, so a failure on the first index does not skip the second.
        try
        {
            String sql = String.format(
                    "CREATE INDEX %s ON %s(%s);",
                    tableName + "_encodedKeyIndex",
                    tableName,
                    encodedKeyNameColumn);
            db.execSQL(sql);
        } catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "Error creating database index: ", e);
        }
    }

    /**
     * Closes the database helper and drops the shared instance.
     */
    public static synchronized void closeDb()
    {
        if (instance != null)
        {
            if (instance.dbHelper != null)
            {
                instance.dbHelper.close();
                // The instance is cleared only when it has a helper, which the constructor always
                // sets.
                instance = null;
                ChocolateLogger.d(logTag, "database closed");
            }
        }
    }

    private ContentValues toContentValues(PricePoint p)
    {
        ContentValues cv = new ContentValues();
        // The id is left out so SQLite assigns it through AUTOINCREMENT.
        cv.put(keyNameColumn, p.keyName);
        cv.put(encodedKeyNameColumn, p.encodedKeyName);
        cv.put(priceColumn, p.price);
        return cv;
    }

    private PricePoint fromContentValues(ContentValues cv)
    {
        PricePoint p = new PricePoint();
        p.id = cv.getAsInteger(idColumn);
        p.keyName = cv.getAsString(keyNameColumn);
        p.encodedKeyName = cv.getAsString(encodedKeyNameColumn);
        // The price stored as REAL is read back as a float.
        p.price = cv.getAsFloat(priceColumn);
        return p;
    }

    /**
     * Writes every item in one transaction, so either all rows commit or none do. A positive delay
     * pauses that many milliseconds after each row: for example, 3 points with a delay of 2 wait
     * at least 6 ms in all. cachedCount becomes the number of rows inserted, which matches the
     * table size when the table was empty before, as it is after deleteAll.
     */
    public synchronized void insertPricePoints(List<PricePoint> pricePoints, int oneMsPerpricePointDelay)
    {
        updating.set(true);
        SQLiteDatabase db = null;
        int numRowsInserted = 0;

        try
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (PricePoint pricePoint : pricePoints)
            {
                // replace returns the new row id, or -1 on error. The only unique column is the
                // autoincrement id, so each call adds a row.
                long id = db.replace(tableName, null, toContentValues(pricePoint));
                pricePoint.id = (int)id;
                ChocolateLogger.i(logTag, "inserted price point: " + pricePoint);
                if(oneMsPerpricePointDelay > 0)
                {
                    Thread.sleep(oneMsPerpricePointDelay);
                }
                numRowsInserted += 1;
            }
            db.setTransactionSuccessful();
            cachedCount = numRowsInserted;
        }
        catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "insertPricePoint failed: ", e);
            // Restores the interrupt flag after the rollback so the caller's thread still sees the
            // interruption.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
        }
        finally
        {
            try
            {
                // db stays null when getWritableDatabase threw, so there is no transaction to end.
                if(db != null)
                {
                    db.endTransaction();
                }
            }
            catch (Exception e)
            {
                ChocolateLogger.e(logTag, "", e);
            }
            // Cleared in finally, so a failed write still lets isReady report ready again.
            updating.set(false);
        }
    }

    /**
     * Not synchronized, so it answers at once even while a write holds the lock.
     */
    public boolean isUpdating()
    {
        return updating.get();
    }

    /**
     * Drops and recreates the price point table.
     */
    public synchronized void deleteAll()
    {
        // Drop and recreate run in one transaction, so an exception that reaches this method rolls
        // back to the old table, and cachedCount is set to 0 only when the work succeeds.
        updating.set(true);
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            dropTable(db);
            createTable(db);
            createIndexes(db);
            db.setTransactionSuccessful();
            cachedCount = 0;
        }
        catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "deleteAll failed: ", e);
        }
        finally
        {
            try
            {
                if(db != null)
                {
                    db.endTransaction();
                }
            }
            catch (Exception e)
            {
                ChocolateLogger.e(logTag, "", e);
            }
            updating.set(false);
        }
    }

    public synchronized int getCount()
    {
        if (cachedCount != null)
        {
            return cachedCount.intValue();
        }
        else
        {
            SQLiteDatabase db = null;
            try
            {
                db = dbHelper.getReadableDatabase();
                db.beginTransaction();
                // Runs only when no count is cached, such as after a new instance or after a
                // failed count.
                Cursor cursor = db.rawQuery(String.format("select count(*) from %s", tableName), null);
                cursor.moveToFirst();
                cachedCount = cursor.getInt(0);
                cursor.close();
                db.setTransactionSuccessful();
            }
            catch (Throwable e)
            {
                ChocolateLogger.e(logTag, "getPricePointBy failed : ", e);
            }
            finally
            {
                try
                {
                    if(db != null)
                    {
                        db.endTransaction();
                    }
                }
                catch (Exception e)
                {
                    ChocolateLogger.e(logTag, "getPricePointBy", e);
                }
            }
            // A failed query leaves nothing cached and counts as 0; the next call asks again.
            return cachedCount != null ? cachedCount : 0;
        }
    }

    /**
     * Returns the first row whose key_name equals key or whose encoded_key_name equals encodedKey,
     * or null when nothing matches or the query fails; when several rows match, the query sets no
     * order.
     */
    public synchronized PricePoint getPricePointBy(String key, String encodedKey)
    {
        PricePoint ret = null;
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            // The lookup values are passed as ? bindings and never put into the SQL text.
            String sql = String.format("select * from " + tableName + " where " +
                    keyNameColumn + " = ? or " +
                    encodedKeyNameColumn + " = ?");
            db.beginTransaction();
            Cursor cursor = db.rawQuery(sql, new String[]{key, encodedKey});
            // cursorRowToContentValues fills this from the row, which carries every column because
            // the query selects *.
            ContentValues cv = new ContentValues();
            if (cursor.moveToNext())
            {
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                ret = fromContentValues(cv);
            }
            cursor.close();
            db.setTransactionSuccessful();
        }
        catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "getPricePointBy failed : ", e);
        }
        finally
        {
            try
            {
                if(db != null)
                {
                    db.endTransaction();
                }
            }
            catch (Exception e)
            {
                ChocolateLogger.e(logTag, "getPricePointBy", e);
            }
        }
        return ret;
    }

    /**
     * Returns every row in query order, or an empty list if opening or reading the table fails.
     */
    public synchronized List<PricePoint> getAllPricePoints()
    {
        List<PricePoint> ret = new ArrayList<PricePoint>();
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getReadableDatabase();
            String sql = String.format("select * from " + tableName);
            db.beginTransaction();
            Cursor cursor = db.rawQuery(sql, null);
            ContentValues cv = new ContentValues();
            while (cursor.moveToNext())
            {
                // Every row has the same columns, so each call overwrites all of the values in the
                // reused cv.
                DatabaseUtils.cursorRowToContentValues(cursor, cv);
                ret.add(fromContentValues(cv));
            }
            cursor.close();
            db.setTransactionSuccessful();
        } catch (Throwable e)
        {
            ChocolateLogger.e(logTag, "getAllPricePoints failed: ", e);
        } finally
        {
            try
            {
                if (db != null)
                {
                    db.endTransaction();
                }
            } catch (Exception e)
            {
                ChocolateLogger.e(logTag, "", e);
            }
        }
        return ret;
    }

    /**
     * Only the first call uses the context; later calls return the existing instance whatever
     * context they pass.
     */
    static synchronized TAMPricePointDb getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new TAMPricePointDb(context);
        }
        return instance;
    }

    /**
     * Name of the database file that the helper opens.
     */
    public static String getDbName()
    {
        return "elviza_tam_adapter.db";
    }

    /**
     * A plain holder; id stays 0 until insertPricePoints or a read fills it in.
     */
    static class PricePoint
    {
        int id;
        String keyName;
        String encodedKeyName;
        float price;

        PricePoint()
        {

        }

        PricePoint(String keyName, String encodedKeyName, float price)
        {
            this.keyName = keyName;
            this.encodedKeyName = encodedKeyName;
            this.price = price;
        }

        @Override
        public String toString()
        {
            return "id:" + id + " keyName: " + keyName + " encodedKeyName: " + encodedKeyName + " price: " + price;
        }
    }
}

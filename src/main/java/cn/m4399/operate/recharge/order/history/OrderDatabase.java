/*
 * Keeps order records in a SQLite file under the app's private "databases" directory, in one table
 * whose name the caller supplies. The constructor finds or creates the file, builds the SQL
 * strings and runs initTable, which either creates the table or purges expired rows. Its outcome
 * sets ready, and every public method checks that flag before touching data. Each operation opens
 * its own SQLiteDatabase handle through openWritable or openReadable and closes it afterwards. All
 * queries go through queryWhere, which appends a clause and newest-first ordering and maps rows
 * with OrderRecord.fromCursor.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.Sdk;

class OrderDatabase {
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;

    private final String tableName;
    /**
     * An int, so the longest usable window is about 24.8 days (2^31-1 ms).
     */
    private final int expiryMillis;
    /**
     * False when initTable returned false or threw; then inserts, deletes and updates do nothing,
     * and queries return empty arrays.
     */
    private final boolean ready;

    private final File databaseFile;
    /**
     * The fair lock only wraps the openOrCreateDatabase call, not the work done on the handle. A
     * write open excludes all other opens, while read opens may overlap.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    OrderDatabase(String dbName, String tableName, int expiryMillis) {
        this.databaseFile = getDatabaseFile(dbName);
        // android.database.SQLException is unchecked, so a failure to create the directory or file
        // escapes the constructor.
        if (this.databaseFile == null) {
            throw new SQLException("Create database failed!");
        }

        this.tableName = tableName;
        this.expiryMillis = expiryMillis;

        // There are 19 placeholders, one per column, bound by position in createTableSql order
        // (payable before payId), not in the order of the OrderColumns constants. OR IGNORE drops
        // a record whose payId primary key already exists and keeps the old row.
        this.insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + tableName;
        // No leading space here; queryWhere joins the parts with spaces.
        this.orderSql = "ORDER BY " + OrderColumns.createAtColumn + " DESC";

        boolean ready;
        try {
            ready = initTable();
        } catch (SQLException e) {
            ready = false;
            Logger.logErrorFormatted("Init database error: " + e.getMessage());
        }
        this.ready = ready;
    }

    private String createTableSql() {
        return "CREATE TABLE " + tableName + " (" +
                "userId VARCHAR(32), " +
                "userName VARCHAR(64), " +
                "serverId VARCHAR(8), " +
                "gameName VARCHAR, " +
                "gameUnion VARCHAR(16), " +
                "money INTEGER, " +
                "commodity VARCHAR, " +
                "mark VARCHAR(32), " +
                "passThrough VARCHAR, " +
                "supportExcess INTEGER, " +
                "channelId VARCHAR(8), " +
                "payable INTEGER, " +
                "payId VARCHAR(32) PRIMARY KEY, " +
                "couponId VARCHAR, " +
                "couponName VARCHAR, " +
                "couponAmount INTEGER, " +
                "createAt VARCHAR(64), " +
                "status INTEGER, " +
                "deliverState INTEGER" +
                ")";
    }

    /**
     * Returns null when the directory or file can't be made, which the constructor turns into an
     * exception. A file that already exists is reused as is.
     */
    private File getDatabaseFile(String dbName) {
        File dir = Sdk.getAppContext().getDir("databases", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (!created) {
                return null;
            }
        }
        File file = new File(dir.getAbsoluteFile() + File.separator + dbName);

        // The empty file is created up front so that openOrCreateDatabase later opens a known
        // path.
        if (!file.exists()) {
            try {
                boolean created = file.createNewFile();
                if (!created) {
                    return null;
                }
            } catch (IOException e) {
                Logger.logErrorFormatted(e.getMessage());
                return null;
            }
        }
        return file;
    }

    /**
     * Returns false when the handle can't be opened or is read-only. A SQLException thrown here
     * reaches the constructor, which then marks the database not ready.
     */
    private boolean initTable() throws SQLException {
        SQLiteDatabase instance = openWritable();

        if (instance == null || !instance.isOpen() || instance.isReadOnly()) {
            return false;
        }

        // Looks in sqlite_master for a table with this name; tableName is spliced directly into
        // the literal.
        Cursor cursor = instance.rawQuery("SELECT DISTINCT tbl_name " +
                        "from sqlite_master WHERE tbl_name = '" + tableName + "'",
                null);

        String createTableSql = createTableSql();

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // 移除过期数据
                String expired = String.valueOf(System.currentTimeMillis() - expiryMillis);
                int row = instance.delete(tableName, OrderColumns.createAtColumn + "<?", new
                        String[]{expired});
                Logger.logDebug("Remove %s expired items", row);
            } else {
                instance.execSQL(createTableSql);
            }
            cursor.close();
        } else {
            // A null cursor is treated the same as "table absent".
            instance.execSQL(createTableSql);
        }

        // The handle is not kept; every later operation reopens the file.
        instance.close();

        return true;
    }

    OrderRecord[] queryByMark(String mark) {
        String where = "WHERE " + OrderColumns.markColumn + "=?";
        // String.valueOf turns a null mark into the text "null", which is then matched instead of
        // throwing.
        return queryWhere(where, String.valueOf(mark));
    }

    OrderRecord[] queryPendingDeliveries() {
        String where = "WHERE (" + OrderColumns.statusColumn + "=2 OR "
                + OrderColumns.statusColumn + "=3)";
        return queryWhere(where);
    }

    OrderRecord[] queryAll() {
        // The empty clause yields "SELECT * FROM t  ORDER BY createAt DESC", so every row comes
        // back, newest first.
        return queryWhere("");
    }

    OrderRecord[] queryUnfinished() {
        String where = "WHERE (" + OrderColumns.statusColumn + "=2 OR "
                + OrderColumns.statusColumn + "=0)";
        return queryWhere(where);
    }

    /**
     * Returns null when opening throws, after logging the error; the write lock is released in
     * both cases.
     */
    private SQLiteDatabase openWritable() {
        SQLiteDatabase db;
        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.logErrorFormatted("Open database error: %s", e.getMessage());
            return null;
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    void insertModel(OrderRecord order) {
        SQLiteDatabase db = openWritable();
        if (ready && db != null && db.isOpen()) {
            // If execSQL throws, endTransaction runs without setTransactionSuccessful, so the
            // insert is rolled back.
            db.beginTransaction();
            try {
                db.execSQL(insertSql, order.toValues());
                Logger.logErrorIfVisible("Add a new OrderDbModel %s in %s: ", order, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    private SQLiteDatabase openReadable() {
        SQLiteDatabase db;
        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.logErrorFormatted("Open database error: %s", e.getMessage());
            return null;
        } finally {
            readLock.unlock();
        }
        return db;
    }

    /**
     * The args are bound to the ? placeholders in where. The array is sized from getCount, and
     * moveToNext starts before the first row, so each row fills the next slot.
     */
    private OrderRecord[] queryWhere(String where, String... args) {
        OrderRecord[] orderDbModels = new OrderRecord[0];
        SQLiteDatabase instance = openReadable();
        if (ready && instance != null && instance.isOpen()) {
            Cursor cursor = instance.rawQuery(selectSql + " " + where + " " + orderSql, args);
            Logger.logDebug("Query Model: %s", selectSql + " " + where + " " + orderSql);
            if (cursor != null) {
                orderDbModels = new OrderRecord[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    orderDbModels[i++] = OrderRecord.fromCursor(cursor);
                }
                cursor.close();
            }
            instance.close();
        }
        return orderDbModels;
    }

    void deleteByPayId(String payId) {
        SQLiteDatabase instance = openWritable();
        if (ready && instance != null && instance.isOpen()) {
            instance.beginTransaction();
            try {
                Logger.logErrorFormatted("Delete an OrderDbModel: " + payId);
                instance.delete(tableName, OrderColumns.payIdColumn + "=?", new String[]{payId});
                instance.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                instance.endTransaction();
            }
            instance.close();
        }
    }

    OrderRecord[] queryByStatus(int orderState) {
        // The status int is concatenated into the SQL rather than bound.
        return queryWhere("WHERE " + OrderColumns.statusColumn + "=" + orderState);
    }

    /**
     * The order parameter is matched against payId; when no row has that payId, nothing changes.
     */
    void updateStatus(String order, int status, int deliverState) {
        SQLiteDatabase instance = openWritable();
        if (ready && instance != null && instance.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(OrderColumns.statusColumn, status);
            values.put(OrderColumns.deliverStateColumn, deliverState);

            instance.beginTransaction();
            try {
                Logger.logDebug("Update OrderDbModel in %s: %s, %s", tableName, order, status);
                instance.update(tableName, values, OrderColumns.payIdColumn + "=?",
                        new String[]{order});
                instance.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                instance.endTransaction();
            }
            instance.close();
        }
    }
}

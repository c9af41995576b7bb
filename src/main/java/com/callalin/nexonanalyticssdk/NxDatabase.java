/*
 * Stores analytics log entries in a local SQLite database and hands them out in batches for
 * sending. Each log row points to a row in log_common_info through its log key. That row holds a
 * base time and a time-sync flag, and each log stores only its offset from that base time. A
 * caller runs create() and then getInstance(), records a base time with insertBaseTime(), reads
 * the new key with getLatestLogKey(), and adds rows with insertLog(). loadNxLogInfo() fills three
 * shared buffers, which getBulkLog(), getLogIds() and getBulkNxLogType() then read, and
 * deleteLog() removes the rows once they are handled. Per-type counters for failed, requested,
 * sent and deleted events go into summary_info as one row per event, and popSummaryInfo() totals
 * them and clears the table.
 */
package com.callalin.nexonanalyticssdk;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * NxLog 생성, 저장, 조회, 삭제 모듈입니다.<br>
 */
class NxDatabase extends SQLiteOpenHelper{
    /**
     * Passed to SQLiteOpenHelper as the database file name.
     */
    public static final String DATABASE_NAME = "nxlog";
    /**
     * Written to is_nxlog_type by insertLog and compared by loadNxLogInfo and
     * insertBulkSummaryInfo; only rows holding IS_NXLOG count toward type lists and bulk
     * summaries.
     */
    public static final int IS_NOT_NXLOG = 0;
    public static final int IS_NXLOG = 1;

    /**
     * Journalmode 종류입니다.
     */
    interface JournalMode {
        String WAL = "WAL";
        String PERSIST = "PERSIST";
        String TRUNCATE = "TRUNCATE";
        String OFF = "OFF";
    }

    /**
     * Sqlite의 속도/안정성을 설정하는 Synchronous 값입니다.
     */
    interface SyncLevel {
        int OFF = 0;
        int NORMAL = 1;
        int FULL = 2;
        int EXTRA = 3;
    }

    /**
     * NxLog 데이터베이스 관련 쿼리문 입니다.
     */
    private final String QUERY_PRAGMA_SYNC = "PRAGMA synchronous=";
    /**
     * Like the synchronous prefix above, the mode is concatenated with no quoting.
     */
    private final String QUERY_PRAGMA_JOURNA = "PRAGMA journal_mode=";
    private final String QUERY_CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_NAME_LOG + "(" +
            COLUMN_LOGID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_CONTENTS + " TEXT, " +
            COLUMN_PASSINGTIME + " INTEGER, " +
            COLUMN_LOG_KEY + " INTEGER, " +
            COLUMN_LOG_TYPE + " TEXT, " +
            COLUMN_IS_NXLOG_TYPE + " INTEGER, " +
            "FOREIGN KEY(" + COLUMN_LOG_KEY + ") REFERENCES " + TABLE_NAME_LOG_COMMON_INFO + " (" + COLUMN_LOG_KEY + "));";
    /**
     * insertBaseTime sets only base_time, so a new key starts with time_sync 0 until
     * updateBaseTimeAndTimeSync changes it.
     */
    private final String QUERY_CREATE_LOG_COMMON_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_LOG_COMMON_INFO + "(" +
            COLUMN_LOG_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_BASETIME + " INTEGER, " +
            COLUMN_TIMESYNC + " INTEGER DEFAULT 0)";
    /**
     * Has no key: every event is its own row, and popSummaryInfo counts rows per (log_type,
     * summary_type) pair.
     */
    private final String QUERY_CREATE_SUMMARY_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_INFO + "(" +
            COLUMN_LOG_TYPE + " TEXT, " +
            COLUMN_SUMMARY_TYPE + " INTEGER );";
    /**
     * Used as a single-row table; both the select and the update address rowid 1 only.
     */
    private final String QUERY_CREATE_SUMMARY_SUB_INFO_TABLE = "CREATE TABLE " + TABLE_NAME_SUMMARY_SUB_INFO + "(" +
            COLUMN_SUMMARY_BEGIN_TIME +" INTEGER );";
    private final String QUERY_CREATE_FUNNELS_TABLE = "CREATE TABLE " + TABLE_NAME_FUNNELS + " ( " +
            COLUMN_FUNNEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COLUMN_FUNNEL_NAME + " TEXT " +
            " );";
    /**
     * Column order matters: popSummaryInfo reads index 0 as the type name and index 1 as the
     * summary code.
     */
    private final String QUERY_SELECT_SUMMARY_INFO = "SELECT " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE +
            " FROM " + TABLE_NAME_SUMMARY_INFO;
    /**
     * %s goes inside quotes, so callers pass the value through escapeSql first.
     */
    private final String QUERY_INSERT_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " ( " + COLUMN_LOG_TYPE + ", " + COLUMN_SUMMARY_TYPE + " ) " +
            "VALUES ( '%s', %d )";
    /**
     * %s receives a comma-separated list of ('type',code) tuples, which relies on the table's
     * column order being log_type, summary_type.
     */
    private final String QUERY_INSERT_BULK_SUMMARY_INFO = "INSERT INTO " + TABLE_NAME_SUMMARY_INFO + " VALUES %s;";
    /**
     * Ascending order with LIMIT 1 returns the smallest log_key, which getOldestLogKey treats as
     * the oldest.
     */
    private final String QUERY_SELECT_LOG_KEY = "SELECT " + COLUMN_LOG_KEY + " FROM " + TABLE_NAME_LOG_COMMON_INFO +
            " ORDER BY " + COLUMN_LOG_KEY + " ASC LIMIT 1;";
    private final String QUERY_SELECT_SUMMARY_BEGIN_TIME = "SELECT " + COLUMN_SUMMARY_BEGIN_TIME + " FROM " + TABLE_NAME_SUMMARY_SUB_INFO +
            " WHERE ROWID = 1";
    private final String QUERY_SELECT_FUNNEL_NAMES = "SELECT " + COLUMN_FUNNEL_NAME + " FROM " + TABLE_NAME_FUNNELS;
    private final String QUERY_INSERT_SUMMARY_BEGIN_TIME = "INSERT INTO " + TABLE_NAME_SUMMARY_SUB_INFO + " ( " + COLUMN_SUMMARY_BEGIN_TIME + " ) " +
            "VALUES ( %d )";
    private final String QUERY_INSERT_FUNNEL_NAME = "INSERT INTO " + TABLE_NAME_FUNNELS + " ( " + COLUMN_FUNNEL_NAME + " ) " +
            "VALUES ( '%s' )";
    private final String QUERY_UPDATE_SUMMARY_BEGIN_TIME = "UPDATE " + TABLE_NAME_SUMMARY_SUB_INFO + " " +
            "SET " + COLUMN_SUMMARY_BEGIN_TIME + " = %d " +
            "WHERE rowid = 1";
    private final String QUERY_DELETE_SUMMARY_INFO = "DELETE FROM " + TABLE_NAME_SUMMARY_INFO;
    private final String QUERY_SELECT_COUNT = "SELECT COUNT(" + COLUMN_LOGID + ") FROM " + TABLE_NAME_LOG;
    private final String QUERY_INSERT_COMMON_BASE_TIME_VALUE = "INSERT INTO " + TABLE_NAME_LOG_COMMON_INFO + " ( " + COLUMN_BASETIME + ") " +
            "VALUES ( %d );";
    /**
     * LAST_INSERT_ROWID reports the rowid of the latest insert on this connection, and for
     * log_common_info that rowid is the log_key.
     */
    private final String QUERY_SELECT_LAST_INSERT_ROWID = "SELECT LAST_INSERT_ROWID();";
    private final String QUERY_INSERT_LOG = "INSERT INTO " + TABLE_NAME_LOG + " ( " + COLUMN_CONTENTS + ", " + COLUMN_PASSINGTIME + ", " + COLUMN_LOG_KEY + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE + ") " +
            "VALUES ( '%s', %d, %d, '%s', %d );";
    private final String QUERY_SELECT_LOG_TO_DELETE = "SELECT " + COLUMN_LOGID + ", " + COLUMN_LOG_TYPE + ", " + COLUMN_IS_NXLOG_TYPE +
            " FROM " + TABLE_NAME_LOG + " LIMIT %d;";
    /**
     * Selects up to %d logs of one key in log_id order; loadNxLogInfo reads the columns by
     * position 0 to 6, so changing this list means changing those indexes.
     */
    private final String QUERY_SELECT_LOG = "SELECT " + TABLE_NAME_LOG + "." + COLUMN_LOGID + ", " + TABLE_NAME_LOG + "." + COLUMN_CONTENTS + ", " + TABLE_NAME_LOG + "." + COLUMN_PASSINGTIME + ", " + TABLE_NAME_LOG + "." + COLUMN_LOG_TYPE + ", " + TABLE_NAME_LOG + "." + COLUMN_IS_NXLOG_TYPE + ", " +
            TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_BASETIME + ", " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_TIMESYNC + " " +
            "FROM " + TABLE_NAME_LOG + " INNER JOIN " + TABLE_NAME_LOG_COMMON_INFO + " " +
            "ON " + TABLE_NAME_LOG + "." + COLUMN_LOG_KEY + " = " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " " +
            "WHERE " + TABLE_NAME_LOG_COMMON_INFO + "." + COLUMN_LOG_KEY + " = %d " +
            "ORDER BY " + TABLE_NAME_LOG + "." + COLUMN_LOGID + " ASC " +
            "LIMIT %d ;";
    private final String QUERY_SELECT_BASETIME = "SELECT " + COLUMN_BASETIME + " FROM " + TABLE_NAME_LOG_COMMON_INFO +
            " WHERE log_key = %d ";
    private final String QUERY_UPDATE_BASETIME_TIMESYNC = "UPDATE " + TABLE_NAME_LOG_COMMON_INFO +
            " SET " + COLUMN_BASETIME + " = %d, "+ COLUMN_TIMESYNC + " = %d " +
            " WHERE " + COLUMN_LOG_KEY + " = %d;";
    /**
     * These three strings are WHERE clauses for SQLiteDatabase.delete rather than full statements;
     * the ID lists are inserted as raw text.
     */
    private final String QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY = COLUMN_LOG_KEY + " = %d";
    private final String QUERY_DELETE_BULK_LOG_IN_LOGID = COLUMN_LOGID + " IN ( %s );";
    private final String QUERY_DELETE_LOG_WHERE_SELECTED_LOGID = COLUMN_LOGID + " IN ( %s )";
    /**
     * Only stored and returned by the setter and getter in this class; it starts at 1000 and only
     * positive values replace it.
     */
    private int storageLimitCount = 1000;

    /**
     * Holds comma-separated log IDs from the last loadNxLogInfo call; getLogIds empties it.
     */
    private StringBuilder logIdCounterBuilder;
    /**
     * Collects a JSON-style array of log contents. loadNxLogInfo appends without clearing first,
     * so getBulkLog must be called after each load to empty it.
     */
    private StringBuilder logContentBuilder;
    /**
     * Log types of the NxLog-flagged rows from the last successful load; the list itself is
     * returned by getBulkNxLogType.
     */
    private ArrayList<String> loadedNxLogType;

    /**
     * NxLog 데이터베이스 테이블 명입니다.
     */
    private static final String TABLE_NAME_LOG = "log";
    private static final String TABLE_NAME_LOG_COMMON_INFO = "log_common_info";
    private static final String TABLE_NAME_SUMMARY_INFO = "summary_info";
    private static final String TABLE_NAME_SUMMARY_SUB_INFO = "summary_sub_info";
    private static final String TABLE_NAME_FUNNELS = "funnels";

    /**
     * NxLog 데이터베이스 Columns 입니다.
     */
    private static final String COLUMN_LOGID = "log_id";
    private static final String COLUMN_CONTENTS = "contents";
    private static final String COLUMN_PASSINGTIME = "passing_time";
    private static final String COLUMN_BASETIME = "base_time";
    private static final String COLUMN_LOG_KEY = "log_key";
    private static final String COLUMN_TIMESYNC = "time_sync";
    private static final String COLUMN_LOG_TYPE = "log_type";
    private static final String COLUMN_IS_NXLOG_TYPE = "is_nxlog_type";
    private static final String COLUMN_SUMMARY_TYPE = "summary_type";
    private static final String COLUMN_SUMMARY_BEGIN_TIME = "summary_begin_time";
    private static final String COLUMN_FUNNEL_ID = "funnel_id";
    private static final String COLUMN_FUNNEL_NAME = "funnel_name";

    /**
     * NxLog 데이터베이스를 의미합니다.
     */
    private static NxDatabase database;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version, which
     * picks which tables to add.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * SQLiteOpenHelper opens the file only on the first getWritableDatabase call, so creating the
     * helper does no disk work.
     */
    private NxDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        logIdCounterBuilder = new StringBuilder(2048);
        logContentBuilder = new StringBuilder(2048 * 20);
        loadedNxLogType = new ArrayList<>();
    }

    /**
     * 생성된 NxDatabase를 반환합니다.
     * create가 먼저 호출되지 않았으면 경고를 출력하고 null을 반환합니다.
     *
     * @return NxDatabase Database
     */
    static NxDatabase getInstance() {
        // Returns whatever instance create() last stored, or null after a warning when create()
        // has never run.
        NxDatabase database;

        if(NxDatabase.database == null) {
            NxLogcat.w("You must create Nxdatabase!");

            database = null;
        }
        else {
            database = NxDatabase.database;
        }

        return database;
    }

    /**
     * 데이터베이스 생성 함수입니다.
     *
     * @param context Context
     */
    public static void create(Context context) {
        // Each call builds a new helper and replaces the stored instance, so later getInstance
        // calls see the newest one.
        NxDatabase.database = new NxDatabase(context);
    }

    /**
     * Runs only when the database file is first created. The tables are built in one sequence, so
     * an exception stops the remaining statements and only the logged message is left.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(QUERY_CREATE_LOG_COMMON_INFO_TABLE);
            db.execSQL(QUERY_CREATE_LOG_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
            db.execSQL(QUERY_CREATE_FUNNELS_TABLE);
        } catch (SQLException e) {
            NxLogcat.e("NxDatabase onCreate : "  + e.getMessage());
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        setDatabaseMode(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        NxLogcat.d("Old DB Version : " + oldVersion + ", Current DB version : " + DATABASE_VERSION);

        // From version 1 both the summary and funnel schema are added, and from version 2 only
        // funnels; for example, 1 to 3 runs addSummaryDB then addFunnelDB.
        if(oldVersion < DATABASE_VERSION) {
            switch(oldVersion) {
                case 1:
                    addSummaryDB(db);
                    addFunnelDB(db);

                    break;

                case 2:
                    addFunnelDB(db);
            }
        }
    }

    public void addSummaryDB(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            // Looks for summary_info in sqlite_master; if it already exists the method returns
            // early, so the ALTER statements below are not repeated on existing columns.
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='" + TABLE_NAME_SUMMARY_INFO + "'", null);

            if(cursor.moveToFirst()) {
                String tableName = cursor.getString(0);
                if((tableName != null) && tableName.equals(TABLE_NAME_SUMMARY_INFO)) {
                    return;
                }
            }

            // Existing log rows get NULL in the two new columns.
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_LOG_TYPE + " TEXT ");
            db.execSQL("ALTER TABLE " + TABLE_NAME_LOG + " ADD COLUMN " + COLUMN_IS_NXLOG_TYPE + " INTEGER ");

            db.execSQL(QUERY_CREATE_SUMMARY_INFO_TABLE);
            db.execSQL(QUERY_CREATE_SUMMARY_SUB_INFO_TABLE);
        }
        catch(Exception e) {
            NxLogcat.e("NxDatabase, Add SummaryDB Exception : " + e.toString());
        }
        finally {
            cursor.close();
        }
    }

    /**
     * 기존 DB에 Funnels 테이블을 추가합니다.
     * @param db Database
     */
    public void addFunnelDB(SQLiteDatabase db) {
        try {
            // A failure such as the table already existing is logged and swallowed, so an upgrade
            // continues.
            db.execSQL(QUERY_CREATE_FUNNELS_TABLE);
        } catch (Exception e) {
            NxLogcat.e("addFunnelDB(), " + e.toString()); 
        }
    }
    
    /**
     * DB Insert Count threshold 설정 함수입니다.
     *
     * @param storageLimitCount int Insert Count Threhsold
     * @see NxDatabase#getStorageLimitCount()
     */
    public void setStorageLimitCount(int storageLimitCount) {
        // Zero or negative values are ignored and the previous limit stays.
        if (storageLimitCount > 0) {
            this.storageLimitCount = storageLimitCount;
        }
    }

    /**
     * DB Insert Count threshold를 반환하는 함수입니다.
     *
     * @return int Insert count Threshold
     * @see NxDatabase#setStorageLimitCount(int)
     */
    public int getStorageLimitCount() {
        return storageLimitCount;
    }

    /**
     * Journal mode와 Sync mode를 설정하는 함수입니다.
     * Journal mode와 Synchronous 모두 OFF로 설정합니다.
     *
     * @param db NxDatabase Database
     *
     */
    public void setDatabaseMode(SQLiteDatabase db) {
        setJournalMode(db, JournalMode.OFF);
        setSynchronous(db, SyncLevel.OFF);
    }

    /**
     * DB의 Synchronous 값을 설정하는 함수입니다.<br>
     *
     * @param db Database
     * @param level NxDatabase.SyncLevel
     */
    public void setSynchronous(SQLiteDatabase db, int level) {
        /** 자체 범위 체크 **/
        if (level > SyncLevel.EXTRA || level < SyncLevel.OFF ) {
            NxLogcat.w("Sqlite Sync level Out of range.");
        }
        Cursor cursor = null;
        try  {
            cursor = db.rawQuery(QUERY_PRAGMA_SYNC + level, null);

            cursor.moveToNext();
            NxLogcat.i("Sqlite Sync level : " + level);
        }
        catch(Exception e) {
            NxLogcat.e("setSynchronous(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }
    }

    /**
     * DB의 JournalMode를 설정하는 함수입니다.<br>
     *
     * @param db Database
     * @param mode JournalMode
     */
    public void setJournalMode(SQLiteDatabase db, String mode) {
        Cursor cursor = null;
        try  {
            cursor = db.rawQuery(QUERY_PRAGMA_JOURNA + mode, null);
            cursor.moveToNext();
            NxLogcat.i("Database journal mode : " + mode);
        }

        catch(Exception e) {
            NxLogcat.e("setJournalMode(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }
    }

    /**
     * 로그 info 기준 시간을 데이터베이스에 기록하는 함수입니다. <br>
     *
     * @param base 기준 시간
     * @return boolean insert
     */
    public boolean insertBaseTime(long base) throws Exception {
        boolean result = false;
        SQLiteDatabase database = getWritableDatabase();

        if(database != null) {
            // The base time is formatted as a plain integer literal, and the AUTOINCREMENT column
            // assigns the new log_key.
            String sql = String.format(QUERY_INSERT_COMMON_BASE_TIME_VALUE, base);

            try {
                database.execSQL(sql);
                // True only when the statement ran without throwing; the caller then reads the key
                // with getLatestLogKey.
                result = true;
            } catch (Exception e) {
                NxLogcat.e("insertBaseTime(), Database error is " + e.toString());
            }
        }

        return result;
    }

    /**
     *
     * 접속 기본시간(현재 시간)을 업데이트 하는 함수입니다. <br>
     *
     * 해당 Log_key에 대한 기준시간, TimeSync 여부값을 업데이트합니다. <br>
     * 
     * @param baseTime : Need to update base time
     * @param timeSync : Need to update Timesync
     * @param currentlogKey : Now logKey, need to update baseTime / timeSync
     * @return result : 업데이트 유무를 반환합니다.
     */
    public boolean updateBaseTimeAndTimeSync(long baseTime, boolean timeSync, long currentlogKey){
        boolean result = false;
        SQLiteDatabase database = getWritableDatabase();

        if(database != null) {
            // The boolean is stored as 1 or 0, and loadNxLogInfo maps 1 back to true.
            String sql = String.format(QUERY_UPDATE_BASETIME_TIMESYNC, baseTime, timeSync ? 1 : 0, currentlogKey);
            try {
                database.execSQL(sql);
                result = true;
            }
            catch (SQLException e) {
                NxLogcat.e("updateBaseTimeAndTimeSync(), Database error is " + e.getMessage());
            }
        }
        return result;
    }

    /***
     * 지정한 log key의 baseTime을 구하는 함수입니다.
     *
     * @param currentlogKey : 조회할 Log_key
     * @return baseTime : log의 시간을 구하기 위한 기준 시간입니다
     *
     */
    public long getBaseTime(long currentlogKey){
        SQLiteDatabase database = getWritableDatabase();
        // If no row has this key, moveToFirst finds nothing and getLong throws; the exception is
        // caught and 0 is returned.
        String sql = String.format(QUERY_SELECT_BASETIME, currentlogKey);
        long baseTime = 0;

        Cursor cursor = null;
        try  {
            cursor = database.rawQuery(sql, null);
            cursor.moveToFirst();
            baseTime =  cursor.getLong(0);
        }


        catch(Exception e) {
            NxLogcat.e("getBaseTime Exception(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }
        return baseTime;
    }

    /**
     * 가장 마지막에 기록된 로그의 key값을 구합니다.
     *
     * @return long LogKey
     */
    public long getLatestLogKey() throws Exception{
        SQLiteDatabase database = getWritableDatabase();

        // Keeps -1 when the query fails, so -1 means no key was obtained.
        long lastesKey = -1;

        if(database == null) {
            NxLogcat.i("getLastestLogKey(), Database error is " + database);
        }
        else {
            Cursor cursor = null;
            try  {
                // Returns the last rowid inserted on this connection, so it must run right after
                // insertBaseTime. An insertLog call in between would return that log's log_id
                // instead.
                cursor = database.rawQuery(QUERY_SELECT_LAST_INSERT_ROWID, null);
                cursor.moveToFirst();
                lastesKey = cursor.getLong(0);
            }
            catch(Exception e) {
                NxLogcat.e("getLastestLogKey(), Database error is " + e.toString());
            }
            finally {
                cursor.close();
            }

        }

        return lastesKey;
    }

    /**
     * 데이터를 Insert 합니다. <br>
     *
     * @param log String log Contents
     * @param base_key long Logkey
     * @param passing long 현재시간 - Base time
     * @param logType String LogType
     * @param isNxLogType boolean Log 필터링 type 입니다.
     *
     */
    public synchronized void insertLog(String log, long base_key, long passing, String logType, boolean isNxLogType) {
        SQLiteDatabase database = getWritableDatabase();
        // Text values are escaped with escapeSql, so a log of it's becomes 'it''s' in the SQL, and
        // a null log is stored as the text null.
        String sql = String.format(QUERY_INSERT_LOG, escapeSql(log), passing, base_key, escapeSql(logType), isNxLogType ? IS_NXLOG : IS_NOT_NXLOG);

        try {
            database.execSQL(sql);
        }
        catch (SQLException e) {
            NxLogcat.e("insertLog : " + e.getMessage());
        }
    }

    /**
     * DB에 가장 오래된 로그키를 구합니다.
     *
     * @return long LogKey
     * @see NxDatabase#getLatestLogKey()
     */
    public long getOldestLogKey() {
        SQLiteDatabase database = getWritableDatabase();
        long oldestkey = 0;

        Cursor cursor = null;

        try  {
            cursor = database.rawQuery(QUERY_SELECT_LOG_KEY, null);
            cursor.moveToFirst();

            // An empty log_common_info leaves the cursor after the last row, and 0 is returned to
            // mean no key.
            if(cursor.isAfterLast()) {
                oldestkey = 0;
            }
            else {
                oldestkey = cursor.getInt(0);
            }
        }
        catch(Exception e) {
            NxLogcat.e("getOldestLogKey(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }

        return oldestkey;
    }

    /**
     * 전송하지 않은 LogCount를 구합니다.
     *
     * @return int Count
     * @see NxDatabase#loadNxLogInfo(long, int)
     */
    public int getLogCount() {
        SQLiteDatabase database = getWritableDatabase();
        int countResult = 0;
        Cursor cursor = null;

        try  {
            // Counts log rows under every key, not just the current one.
            cursor = database.rawQuery(QUERY_SELECT_COUNT, null);
            cursor.moveToFirst();
            countResult = cursor.getInt(0);
        }
        catch(Exception e) {
            NxLogcat.e("getLogCount(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }

        return countResult;
    }

    /**
     * 로그를 불러오는 함수입니다. <br>
     *
     * @param logKey Long 불러올 로그의 LogKey를 의미합니다. <br>
     * @param sendCount int 불러올 최대 로그 수 <br>
     * @return int Count 로드된 Log Count를 의미합니다. <br>
     *
     */
    public int loadNxLogInfo(long logKey, int sendCount) {
        SQLiteDatabase database = getWritableDatabase();
        // Example: logKey 5 and sendCount 100 with three matching rows gives count 3, with the
        // rows in log_id order.
        String sql = String.format(QUERY_SELECT_LOG, logKey, sendCount);
        Cursor cursor = null;
        int count = 0;

        try {
            cursor = database.rawQuery(sql, null);
            count = cursor.getCount();

            cursor.moveToFirst();

            // With no rows the method returns before touching the buffers, so they keep whatever
            // an earlier load left in them.
            if (count == 0) {
                return count;
            }

            loadedNxLogType.clear();
            logIdCounterBuilder.setLength(0);
            logContentBuilder.append("[");

            while(!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                String serverLog = cursor.getString(1);
                long passing = cursor.getLong(2);
                String logType = cursor.getString(3);
                int isNxLog = cursor.getInt(4);
                long base = cursor.getLong(5);
                int valTimeSync = cursor.getInt(6);
                boolean timeSync = false;
                if( valTimeSync == 1){
                    timeSync = true;
                }

                // Remembers where this entry starts, so fillInLogContents changes only the text
                // just appended.
                int tempStartIndex = logContentBuilder.length();
                logContentBuilder.append(serverLog);

                // The absolute time is base plus offset; base_time 1000 and passing_time 250 give
                // 1250. The returned builder is assigned back so the field stays the one holding
                // the content.
                logContentBuilder = NxLogCreator.fillInLogContents(tempStartIndex, logContentBuilder, base + passing, timeSync);
                logContentBuilder.append(",");

                // IDs are written in the same order as the contents; for example rows 12, 13 and
                // 14 give "12,13,14,".
                logIdCounterBuilder.append(id + ",");

                // Only NxLog-flagged rows add their type, so this list can be shorter than count.
                if(isNxLog == IS_NXLOG) {
                    loadedNxLogType.add(logType);
                }

                cursor.moveToNext();
            }

            // The trailing comma becomes a space instead of being removed, giving "12,13,14 " and
            // "[a,b,c ]"; the ID string then fits into deleteLog(String) as is.
            logIdCounterBuilder.setCharAt(logIdCounterBuilder.length() - 1, ' ');
            logContentBuilder.setCharAt(logContentBuilder.length() - 1, ' ');
            logContentBuilder.append("]");
        }
        catch(Exception e) {
            NxLogcat.e("loadNxLogInfo(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }
        return count;
    }

    /**
     *
     * 로그 메시지를 구하는 함수입니다. <br>
     * 반환 후 내부 버퍼를 비웁니다.
     *
     * @return String 불러온 로그
     * @see NxDatabase#loadNxLogInfo(long, int)
     */
    public String getBulkLog() {
        // Clears the buffer after reading, so a second call without a new load returns an empty
        // string.
        String bulkLog = logContentBuilder.toString();
        logContentBuilder.setLength(0);

        return bulkLog;
    }

    public List<String> getBulkNxLogType() {
        // Returns the internal list rather than a copy, so the next successful loadNxLogInfo
        // clears and refills what the caller holds.
        return loadedNxLogType;
    }

    /**
     *
     * 로그 아이디를 반환하는 함수입니다.
     *
     * @return String Logs ID
     * @see NxDatabase#loadNxLogInfo(long, int)
     */
    public String getLogIds() {
        String logIds = logIdCounterBuilder.toString();
        // Clearing here means each ID string is handed out once per load.
        logIdCounterBuilder.setLength(0);

        return logIds;
    }

    /**
     * 로그키 데이터 삭제하는 함수입니다.<br>
     * 
     * @param deletedLog Long Deleted LogKey
     *
     * @return boolean Delete result
     */
    public boolean deleteLogKey(long deletedLog) {
        SQLiteDatabase database = getWritableDatabase();
        boolean deleteResult = false;
        NxLogcat.d("delete logKey Number : " + deletedLog);

        // Builds the WHERE clause log_key = N; delete returns how many rows it removed, and any
        // count above 0 gives true. Log rows with that key are not touched here.
        String sql = String.format(QUERY_DELETE_LOG_COMMON_WHERE_LOG_KEY, deletedLog);
        int result = database.delete(TABLE_NAME_LOG_COMMON_INFO, sql, null);
        if(result > 0) {
            deleteResult = true;
        }
        return deleteResult;
    }

    /**
     * 특정 로그를 삭제하는 함수입니다.
     *
     * @param deletedLogIdList 삭제 할 로그들의 리스트. [logId,logType,isNxLog]
     * @return long Deleted Log count
     */
    public long deleteLog(List<Object[]> deletedLogIdList) {
        long result = 0;
        SQLiteDatabase database = getWritableDatabase();

        StringBuilder builder = new StringBuilder();

        // Uses only element 0, the log_id, of each [logId, logType, isNxLog] entry produced by
        // selectLogToDelete.
        for(Object[] array : deletedLogIdList) {
            builder.append(array[0] + ",");
        }

        // The list must hold at least one entry: with none the builder is empty and setCharAt on
        // index -1 throws.
        builder.setCharAt(builder.length() - 1, ' ');

        String sql = String.format(QUERY_DELETE_BULK_LOG_IN_LOGID, builder.toString());

        result = database.delete(TABLE_NAME_LOG, sql, null);

        return result;
    }

    /**
     * 로그를 삭제하기 위한 함수입니다.
     *
     * @param ids 쉼표로 구분된 로그 ID String
     * @return long Deleted Log count
     * @see NxDatabase#getLogIds()
     */
    public long deleteLog(String ids) {
        long result = 0;
        SQLiteDatabase database = getWritableDatabase();
        // The ID text goes into the IN clause unchanged, as produced by getLogIds.
        String sql = String.format(QUERY_DELETE_LOG_WHERE_SELECTED_LOGID, ids);
        result = database.delete(TABLE_NAME_LOG, sql, null);

        return result;
    }

    /**
     *
     * 로그 타입별 통계(요약) 정보를 기록합니다.<br>
     * 
     * @param logType logType item
     * @param type 요약 Type. Failed, Requested, Sent, Deleted
     */

    public void insertSummaryInfo(String logType, int type) {
        SQLiteDatabase database = getWritableDatabase();
        // The summary code must be 1 to 4 (failed, requested, sent, deleted) to be counted by
        // popSummaryInfo; other codes are read and then dropped.
        String sql = String.format(QUERY_INSERT_SUMMARY_INFO, escapeSql(logType), type);

        try {
            database.execSQL(sql);
        }
        catch (SQLException e) {
            NxLogcat.e("insertSummaryInfo : " + e.getMessage());
        }
    }


    /**
     * 삭제할 로그 리스트를 조회합니다.
     * @param deleteLogCount 삭제 로그 수
     * @return List List 삭제할 로그 리스트. [logId,logType,isNxLog]
     */
    public List<Object[]> selectLogToDelete(int deleteLogCount) {
        SQLiteDatabase database = getWritableDatabase();
        // With LIMIT but no ORDER BY, SQLite picks which rows come back and in what order.
        String sql = String.format(QUERY_SELECT_LOG_TO_DELETE, deleteLogCount);
        List<Object[]> deletedLogIdList = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(sql, null);

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // The element types are fixed: Long, String, Integer. insertBulkSummaryInfo casts
                // elements 1 and 2 to String and Integer.
                Object[] data = {cursor.getLong(0), cursor.getString(1), cursor.getInt(2)};

                cursor.moveToNext();
                deletedLogIdList.add(data);
            }
        }
        catch (Exception e) {
            NxLogcat.e("selectLogToDelete(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }

        return deletedLogIdList;
    }

    /**
     * DB에 저장된 Summary 수집기준 시간을 조회합니다.
     *
     * @return long 수집기준시각, 없으면 0
     */
    public long getSummaryBeginTime() {
        SQLiteDatabase database = getWritableDatabase();
        long beginTime = 0;
        Cursor cursor = null;

        try  {
            // Only rowid 1 is read, so insertSummaryBeginTime must have run once. Further inserts
            // add rows that this query never returns.
            cursor = database.rawQuery(QUERY_SELECT_SUMMARY_BEGIN_TIME, null);

            cursor.moveToFirst();

            if (cursor.isAfterLast()) {
               // 저장된 시각이 없으면 0을 반환합니다.
            }
            else {
                beginTime = cursor.getLong(0);
            }
        }
        catch(Exception e) {
            NxLogcat.e("getSummaryBeginTime(), Database error is " + e.toString());
        }
        finally {
            cursor.close();
        }

        return beginTime;
    }

    /**
     * DB에 저장된 펀넬 네임을 불러옵니다.
     * @return boolean True false
     */
    public boolean loadFunnelNames() {
        SQLiteDatabase database = getWritableDatabase();

        if(database == null) {
            NxLogcat.i("loadFunnelName(), Database is " + database);

            return false;
        }
        else {
            Cursor cursor = null;

            try  {
                cursor = database.rawQuery(QUERY_SELECT_FUNNEL_NAMES, null);
                cursor.moveToFirst();

                while(!cursor.isAfterLast()) {
                    String funnelName = cursor.getString(0);

                    NxLogcat.i("load funnel name : " + funnelName);

                    // Each stored name is passed to NxLogInfo one by one, in the order the query
                    // returns them.
                    NxLogInfo.checkAndSetFunnelName(funnelName);

                    cursor.moveToNext();
                }
            }
            catch(Exception e) {
                NxLogcat.e("loadFunnelNames(), Database error is " + e.toString());
            }
            finally {
                cursor.close();
            }

            NxLogcat.i("LoadFunnel Name completed!");

            // Returns true whenever a database handle was obtained, even if the query above failed
            // and was only logged.
            return true;
        }
    }

    /**
     * DB Summary 수집기준 시간을 기록하는 쿼리문입니다.
     *
     * @param beginTime 수집기준시각
     */
    public void insertSummaryBeginTime(long beginTime) {
        SQLiteDatabase database = getWritableDatabase();
        String sql = String.format(QUERY_INSERT_SUMMARY_BEGIN_TIME, beginTime);

        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            NxLogcat.e("insertSummaryBeginTime(), Database error is " + e.getMessage());
        }
    }

    /**
     * DB Summary 수집기준 시간을 업데이트하는 쿼리문입니다.
     *
     * @param beginTime 수집기준시각
     */
    public void updateSummaryBeginTime(long beginTime) {
        SQLiteDatabase database = getWritableDatabase();
        // Changes only rowid 1, so with no row inserted yet nothing is updated and no error is
        // raised.
        String sql = String.format(QUERY_UPDATE_SUMMARY_BEGIN_TIME, beginTime);

        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            NxLogcat.e("updateSummaryBeginTime : " + e.getMessage());
        }
    }
    
      /**
     * DB에 Funnel Name을 저장합니다.
     *
     * @param name Funnel name
     *
     * @return True false
     */
    public boolean insertFunnelName(String name) {
        SQLiteDatabase database = getWritableDatabase();
        String sql = String.format(QUERY_INSERT_FUNNEL_NAME, escapeSql(name));
        // Starts as true and turns false only when execSQL throws.
        boolean result = true;

        try  {
            database.execSQL(sql);
        }
        catch (SQLException e) {
            NxLogcat.e("insert FunnelName(), Database error is " + e.getMessage());

            result = false;
        }

        return result;
    }

    /**
     * 요약 정보를 벌크 인서트합니다.
     * 항목이 Object[] ([logId,logType,isNxLog]) 이면 NxLog 타입만 기록하고,
     * String 이면 그대로 logType으로 기록합니다.
     * 
     * @param <T> Object[] 또는 String
     * @param foundList 기록할 항목 리스트
     * @param type 요약 Type
     */
    public <T> void insertBulkSummaryInfo(List<T> foundList, int type) {

        // An empty list returns at once, so the empty VALUES statement below is never built.
        if(foundList.size() == 0) {
            return;
        }

        SQLiteDatabase database = getWritableDatabase();
        StringBuilder builder = new StringBuilder();
        int count = 0;


        for(T item : foundList) {
            String loggingtype = null;
            if( item instanceof Object[]){
                Object[] row = (Object[]) item;
                // Rows not flagged IS_NXLOG are skipped; String items are always taken.
                if((Integer)row[2] != IS_NXLOG){
                    continue;
                }
                count = count + 1;
                loggingtype = (String) row[1];
            } else if(item instanceof String) {
                loggingtype = (String) item;
            }

            // ('failed', 1),
            builder.append("('" + escapeSql(loggingtype) + "'," + type + "),");
        }

        // If the list holds arrays and none were flagged, the builder is empty and nothing is
        // written.
        if(foundList.get(0) instanceof Object[] && count == 0){
            return;
        }

        // replace last comma(,) by Blank
        builder.setCharAt(builder.length() - 1, ' ');

        String sql = String.format(QUERY_INSERT_BULK_SUMMARY_INFO, builder.toString());

        try {
            database.execSQL(sql);
        }
        catch (SQLException e) {
            NxLogcat.e("insertBulkSummaryInfo(), Database error is " + e.getMessage());
        }
    }

    /**
     * 통계(요약) 정보를 가져오는 함수입니다. 한번 가져오면 DB에 삭제/비움합니다. <br>
     *
     * @return Map<String,Object> Summary information. FAILED, REQUESTED, SENT, DELETED. 기록이 없으면 null
     */
    public Map<String,Object> popSummaryInfo() {
        HashMap<String,Integer> failedSummary = new HashMap<String,Integer>();
        HashMap<String,Integer> requestSummary = new HashMap<String, Integer>();
        HashMap<String,Integer> sentSummary = new HashMap<String,Integer>();
        HashMap<String,Integer> deletedSummary = new HashMap<String,Integer>();
        SQLiteDatabase database = getWritableDatabase();
		Cursor cursor = null;
		
        int failedCount = 0;
        int requestCount = 0;
        int sentCount = 0;
        int deletedCount = 0;
		
        try  {
            // Reading and deleting inside one transaction means the rows counted are the rows
            // cleared. The finally block ends the transaction on every path, including the early
            // null return.
            database.beginTransaction(); //get a exclusive lock on the db
            cursor = database.rawQuery(QUERY_SELECT_SUMMARY_INFO, null);
            cursor.moveToFirst();

            // An empty summary table returns null, not an empty map.
            if (cursor.isAfterLast()) {
               return null;
            }

            while(!cursor.isAfterLast()) {
                String logType = cursor.getString(0);
                int type = cursor.getInt(1);

                switch(type) {
                    case 1: // failed
                        // Counts per type; rows (a,1), (a,1), (b,3) give failed {a=2} with total 2
                        // and sent {b=1} with total 1.
                        failedSummary.put(logType, (failedSummary.containsKey(logType) ? failedSummary.get(logType) : 0) + 1 );
                        failedCount = failedCount + 1;
                        break;

                    case 2: // requested
                        requestSummary.put(logType, (requestSummary.containsKey(logType) ? requestSummary.get(logType) : 0) + 1);
                        requestCount = requestCount + 1;
                        break;
                        
                    case 3: // sent
                        sentSummary.put(logType, (sentSummary.containsKey(logType) ? sentSummary.get(logType) : 0) + 1);
                        sentCount = sentCount + 1;
                        break;    

					case 4: // deleted
                        deletedSummary.put(logType, (deletedSummary.containsKey(logType) ? deletedSummary.get(logType) : 0) + 1);
                        deletedCount = deletedCount + 1;
                        break;

                    default: break;
                }

                cursor.moveToNext();
            }

            // Clears every summary row, including rows with unknown codes that were not counted.
            database.execSQL(QUERY_DELETE_SUMMARY_INFO);
        }
        catch(Exception e) {
            NxLogcat.e("popSummaryInfo(), Database error is " + e.getMessage());
        }
        finally {
            cursor.close();

            database.setTransactionSuccessful();
            database.endTransaction();//release the db lock
        }

        // Only categories with at least one entry are added, so the map can be empty but is never
        // null on this path.
        Map<String, Object> entitySummary = new HashMap<String, Object>();

        checkAndSetSummary(failedSummary, entitySummary, "failed_messages", failedCount);
        checkAndSetSummary(requestSummary, entitySummary, "requested_messages", requestCount);
        checkAndSetSummary(sentSummary, entitySummary, "sent_messages", sentCount);
		checkAndSetSummary(deletedSummary, entitySummary, "deleted_messages", deletedCount);

        return entitySummary;
    }


    /***
     * 한 요약항목의 카운트가 0이 아니라면 요약 매개변수를 설정하는 함수입니다.
     *
     * @param checkSummary 체크할 logType별 카운트
     * @param entitySummary 요약 Setting 할 entitySummary
     * @param summaryMessage Summary message
     * @param typeTotalValue 전체 카운트
     */
    public void checkAndSetSummary(Map<String, Integer> checkSummary, Map<String, Object> entitySummary, String summaryMessage, int typeTotalValue){
        // Each category becomes a list of {typename, count} maps ending with a total entry; {a=2}
        // with total 2 gives [{typename=a, count=2}, {typename=total, count=2}].
        if(!checkSummary.isEmpty()) {
            ArrayList<Map<String, Object>> typeSummary = new ArrayList<>();

            for(String key : checkSummary.keySet()) {
                int count = checkSummary.get(key);
                Map<String, Object> typeSummaryInfo = new HashMap<>();

                typeSummaryInfo.put("typename", key);
                typeSummaryInfo.put("count", count);

                typeSummary.add(typeSummaryInfo);
            }

            Map<String, Object> typeTotalSummaryInfo = new HashMap<>();
            typeTotalSummaryInfo.put("typename", "total");
            typeTotalSummaryInfo.put("count", typeTotalValue);
            typeSummary.add(typeTotalSummaryInfo);

            entitySummary.put(summaryMessage, typeSummary);
        }
    }

    /**
     * SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이스케이프합니다.
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its SQL literal, turning O'Neil into
        // O''Neil; String.valueOf turns null into the text null.
        return String.valueOf(value).replace("'", "''");
    }
}

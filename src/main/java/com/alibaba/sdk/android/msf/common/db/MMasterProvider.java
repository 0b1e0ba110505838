/*
 * Serves a SQLite database named after the host package through a ContentProvider with two tables,
 * master_userinfo and master_usertask. onCreate registers four URI patterns under the authority
 * "<package>.com.alibaba.sdk.android.msf.provider": a collection path and a "/#" item path for
 * each table. Every query, insert, update and delete call maps the matched code to a table; the
 * item forms prepend "_id=<n>" to the caller's selection. The database file opens on the first
 * read or write call, and creating it drops and recreates both tables. URIs that match no pattern
 * throw IllegalArgumentException.
 */
package com.alibaba.sdk.android.msf.common.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class MMasterProvider extends ContentProvider {
    /**
     * Empty until onCreate runs, when it is set to the host package name used for both the
     * authority and the database file name.
     */
    public static String PACKAGE_NAME = "";

    private final static int DATABASE_VERSION = 1;
    /**
     * Set in onCreate before the helper is built, for example package "com.example.app" gives
     * "com.example.app.db".
     */
    private static String DATABASE_NAME;

    public static final String MASTER_USERINFO_TABLE = "master_userinfo";
    public static final String MASTER_USERTASK_TABLE = "master_usertask";

    /**
     * Shared by all instances; the patterns are added in onCreate because the authority depends on
     * the package name.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);



    private DatabaseHelper mDatabase;

    /**
     * Codes returned by the matcher: odd values are collection URIs and even values address a
     * single row by trailing id.
     */
    private static final int MASTER_USERINFO = 1;
    private static final int MASTER_USERINFO_ID = 2;

    private static final int MASTER_TASKS = 3;
    private static final int MASTER_TASKS_ID = 4;


    /**
     * Opens the database at version 1; onCreate runs only when the database file does not exist
     * yet.
     */
    private static final class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            updateDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

    }

    @Override
    public boolean onCreate() {
        PACKAGE_NAME  = getContext().getPackageName();
        DATABASE_NAME = PACKAGE_NAME+".db";
        URI_MATCHER.addURI(PACKAGE_NAME+".com.alibaba.sdk.android.msf.provider", "userinfo", MASTER_USERINFO);
        URI_MATCHER.addURI(PACKAGE_NAME+".com.alibaba.sdk.android.msf.provider", "userinfo/#",
                MASTER_USERINFO_ID);
        URI_MATCHER.addURI(PACKAGE_NAME + ".com.alibaba.sdk.android.msf.provider", "usertask", MASTER_TASKS);
        URI_MATCHER.addURI(PACKAGE_NAME + ".com.alibaba.sdk.android.msf.provider", "usertask/#",
                MASTER_TASKS_ID);
        // Constructing the helper does not open the file; the first getReadableDatabase or
        // getWritableDatabase call does.
        mDatabase = new DatabaseHelper(getContext(), DATABASE_NAME);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectArgs, String sortOrder) {
        int code = URI_MATCHER.match(uri);
        Cursor cursor = null;
        SQLiteDatabase db = mDatabase.getReadableDatabase();
        // A null database yields a null cursor instead of an exception.
        if (db == null)
            return cursor;
        switch (code) {
            case MASTER_USERINFO:
                cursor = db.query(MASTER_USERINFO_TABLE, projection, selection,
                        selectArgs, null, null, sortOrder);
                break;
            case MASTER_USERINFO_ID:
                long userinfoID = ContentUris.parseId(uri);
                String whereClause = BaseColumns._ID + "=" + userinfoID;
                if (selection != null && !"".equals(selection))
                    whereClause = whereClause + " and " + selection;
                cursor = db.query(MASTER_USERINFO_TABLE, projection,
                        whereClause, selectArgs, null, null, sortOrder);

                break;
            case MASTER_TASKS:
                cursor = db.query(MASTER_USERTASK_TABLE, projection, selection,
                        selectArgs, null, null, sortOrder);
                break;
            case MASTER_TASKS_ID:
                long taskID = ContentUris.parseId(uri);
                // Same _id prefixing as the userinfo item case, applied to the task table.
                String whereClause2 = BaseColumns._ID + "=" + taskID;
                if (selection != null && !"".equals(selection))
                    whereClause2 = whereClause2 + " and " + selection;
                cursor = db.query(MASTER_USERTASK_TABLE, projection,
                        whereClause2, selectArgs, null, null, sortOrder);

                break;
            default:
                throw new IllegalArgumentException("uri Illegal" + uri);
        }


        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported for these tables.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newuri = null;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        if (db == null)
            return newuri;
        long rowID;
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case MASTER_USERINFO:
                // SQLiteDatabase.insert returns -1 when the row cannot be written, and that value
                // is then appended to the returned URI.
                rowID = db.insert(MASTER_USERINFO_TABLE, BaseColumns._ID, values);
                newuri = ContentUris.withAppendedId(uri, rowID);
                // Observers of the new row's URI are told of the change; the item-URI insert cases
                // below return a URI without notifying.
                getContext().getContentResolver().notifyChange(newuri, null);
                break;
            case MASTER_USERINFO_ID:
                // The id already in the URI plays no part in the insert; for example inserting
                // through .../userinfo/5 and getting row 12 returns .../userinfo/12.
                rowID = db.insert(MASTER_USERINFO_TABLE, BaseColumns._ID, values);
                String userinfoUriText = uri.toString();
                // replace the trailing id segment with the new row id
                String uriString = userinfoUriText.substring(0,userinfoUriText.lastIndexOf("/") + 1) + rowID;
                newuri = Uri.parse(uriString);

                break;
            case MASTER_TASKS:
                rowID = db.insert(MASTER_USERTASK_TABLE, BaseColumns._ID, values);
                newuri = ContentUris.withAppendedId(uri, rowID);
                getContext().getContentResolver().notifyChange(newuri, null);
                break;

            case MASTER_TASKS_ID:
                rowID = db.insert(MASTER_USERTASK_TABLE, BaseColumns._ID, values);
                String taskUriText = uri.toString();
                // Same id replacement as the userinfo case, for example .../usertask/3 with new
                // row 40 returns .../usertask/40.
                String uriString1 = uri.toString().substring(0,taskUriText.lastIndexOf("/") + 1) + rowID;

                newuri = Uri.parse(uriString1);

                break;
            default:
                throw new IllegalArgumentException("uri Illegal" + uri);
        }

        return newuri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {

        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // rowID ends up holding the number of deleted rows, which is cast to int and returned.
        long rowID = 0;
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case MASTER_USERINFO:
                rowID = db.delete(MASTER_USERINFO_TABLE, selection, args);
                break;

            case MASTER_USERINFO_ID:
                // rowID briefly holds the id parsed from the URI and is then overwritten by the
                // delete count.
                rowID = ContentUris.parseId(uri);
                String whereClause = BaseColumns._ID + "=" + rowID;

                if (selection != null && !"".equals(selection))
                    whereClause = whereClause + " and " + selection;
                rowID = db.delete(MASTER_USERINFO_TABLE, whereClause, args);
                break;
            case MASTER_TASKS:
                rowID = db.delete(MASTER_USERTASK_TABLE, selection, args);
                break;

            case MASTER_TASKS_ID:
                rowID = ContentUris.parseId(uri);
                String whereClause2 = BaseColumns._ID + "=" + rowID;

                if (selection != null && !"".equals(selection))
                    whereClause2 = whereClause2 + " and " + selection;
                rowID = db.delete(MASTER_USERTASK_TABLE, whereClause2, args);
                break;
            default:
                throw new IllegalArgumentException("uri Illegal" + uri);
        }

        return (int) rowID;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // As in delete, rowID finally holds the number of updated rows returned by
        // SQLiteDatabase.update.
        long rowID = 0;
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case MASTER_USERINFO:
                rowID = db.update(MASTER_USERINFO_TABLE, values, selection,
                        selectionArgs);
                break;
            case MASTER_USERINFO_ID:
                rowID = ContentUris.parseId(uri);
                String whereClause = BaseColumns._ID + "=" + rowID;

                if (selection != null && !"".equals(selection))
                    whereClause = whereClause + " and " + selection;
                rowID = db.update(MASTER_USERINFO_TABLE, values, whereClause,
                        selectionArgs);
                break;
            case MASTER_TASKS:
                rowID = db.update(MASTER_USERTASK_TABLE, values, selection,
                        selectionArgs);
                break;
            case MASTER_TASKS_ID:
                rowID = ContentUris.parseId(uri);
                String whereClause2 = BaseColumns._ID + "=" + rowID;

                if (selection != null && !"".equals(selection))
                    whereClause2 = whereClause2 + " and " + selection;
                rowID = db.update(MASTER_USERTASK_TABLE, values, whereClause2,
                        selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("uri Illegal" + uri);
        }

        return (int) rowID;
    }

    /**
     * Builds the schema from scratch: each table is dropped if present and then created.
     * Coordinates and mobile are varchar text columns, and task rows get flag 0 unless a value is
     * supplied. An exception in any statement is logged and the remaining statements are skipped.
     */
    private static void updateDatabase(SQLiteDatabase db) {


        String dropinfosql = "DROP TABLE IF EXISTS " + MASTER_USERINFO_TABLE;
        String createinfosql = "CREATE TABLE " + MASTER_USERINFO_TABLE
                + "(_id integer primary key autoincrement,"
                + "imsi varchar(50)," + "mobile varchar(50)," + "lot varchar(20)," + "lat varchar(20),"

                + "ctime varchar(50)" + ")";

        String droptasksql = "DROP TABLE IF EXISTS " + MASTER_USERTASK_TABLE;
        String createtasksql = "CREATE TABLE " + MASTER_USERTASK_TABLE
                + "(_id integer primary key autoincrement,"
                + "imsi varchar(50)," + "mobile varchar(50)," + "lot varchar(20)," + "lat varchar(20),"

                + "ctime varchar(50)," + "vcode varchar(50)," + "imgb64 text," + "flag integer default 0"+ ")";
        try {

            // Each drop runs before its create, so the CREATE TABLE statements do not fail on an
            // existing table.
            db.execSQL(dropinfosql);
            db.execSQL(createinfosql);
            db.execSQL(droptasksql);
            db.execSQL(createtasksql);



        } catch (Exception e) {
            Log.e(MMasterProvider.class.getName(), "", e);
        }

    }
}

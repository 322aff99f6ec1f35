/*
 * Creates and versions the SQLite file mcoin.db that backs the workflow content provider.
 * SQLiteOpenHelper calls onCreate the first time the file is opened, and calls onUpgrade when the
 * stored version is below DATABASE_VERSION. Both build the table from Contract.WorkflowColumns, so
 * the provider's column names and the schema stay in step.
 */
package com.prilaro.mcoin.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class Database extends SQLiteOpenHelper {

    public interface Table {
        String WORKFLOWS = "workflows";
    }

    /**
     * Raising this makes SQLiteOpenHelper run onUpgrade on existing installs at the next open.
     */
    public static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "mcoin.db";

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so SQLite never reuses an id after rows are deleted. Direction,
        // workflow state, timestamp and password check are INTEGER columns holding Contract's
        // codes; every other column is TEXT.
        String sql = "CREATE TABLE " + Table.WORKFLOWS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Contract.WorkflowColumns.COUNTRY_ID + " TEXT,"
                + Contract.WorkflowColumns.COUNTRY_MCC + " TEXT,"
                + Contract.WorkflowColumns.OPERATOR_ID + " TEXT,"
                + Contract.WorkflowColumns.OPERATOR_MNC + " TEXT,"
                + Contract.WorkflowColumns.TRANSACTION_ID + " TEXT,"
                + Contract.WorkflowColumns.DIRECTION_ID + " INTEGER,"
                + Contract.WorkflowColumns.LARGE_ACCOUNT + " TEXT,"
                + Contract.WorkflowColumns.WORKFLOW_STATE_ID + " INTEGER,"
                + Contract.WorkflowColumns.UPDATE_TIMESTAMP + " INTEGER,"
                + Contract.WorkflowColumns.KEYWORD + " TEXT,"
                + Contract.WorkflowColumns.PRODUCT_ID + " TEXT,"
                + Contract.WorkflowColumns.PRODUCT_DESCRIPTION + " TEXT,"
                + Contract.WorkflowColumns.PRODUCT_NAME + " TEXT,"
                + Contract.WorkflowColumns.PURCHASE_VALUE + " TEXT,"
                + Contract.WorkflowColumns.PARTNER_ROLE_ID + " TEXT,"
                + Contract.WorkflowColumns.CLIENT_ID + " TEXT,"
                + Contract.WorkflowColumns.CLIENT_PASSWORD + " TEXT,"
                + Contract.WorkflowColumns.CLIENT_PASSWORD_CHECK_ID + " INTEGER,"
                + Contract.WorkflowColumns.DESTINATION_PHONE_NUMBER + " TEXT,"
                + Contract.WorkflowColumns.PARTNER_PASSWORD + " TEXT"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards every stored workflow row rather than migrating it, then rebuilds the current
        // schema. A column added to onCreate reaches existing installs only through this path
        // together with a version bump.
        db.execSQL("DROP TABLE IF EXISTS " + Table.WORKFLOWS);
        onCreate(db);
    }
}

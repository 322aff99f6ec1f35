package com.prilaro.mcoin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class Provider extends ContentProvider {

	// Used for loading the UriMatcher
	private static final int WORKFLOWS = 100;
    /**
     * Match code for workflow/<id>; the two codes only need to differ from each other and from
     * UriMatcher.NO_MATCH.
     */
    private static final int WORKFLOWS_ID = 101;

    /**
     * Built once when the class loads and shared by every provider instance.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();
    /**
     * SQLiteOpenHelper opens or creates the file only on the first getReadableDatabase or
     * getWritableDatabase call, not when this field is assigned.
     */
    private Database mDatabase;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = Contract.CONTENT_AUTHORITY;

        matcher.addURI(authority, Contract.Path.WORKFLOW, WORKFLOWS);
        // The # wildcard matches one numeric path segment, so workflow/abc yields NO_MATCH and
        // falls to the default branches.
        matcher.addURI(authority, Contract.Path.WORKFLOW + "/#", WORKFLOWS_ID);

        return matcher;
    }

	@Override
	public boolean onCreate() {
		mDatabase = new Database(getContext());
		// Returning true reports that the provider loaded; the database itself is opened later.
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		// Use the Uri Matcher to determine what kind of URI this is.
		final int match = sUriMatcher.match(uri);

		switch (match) {
		case WORKFLOWS:
			return Contract.Workflow.CONTENT_TYPE;
        case WORKFLOWS_ID:
            return Contract.Workflow.CONTENT_ITEM_TYPE;
		default:
			throw new UnsupportedOperationException("Unsupported uri: " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mDatabase.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final int match = sUriMatcher.match(uri);

        Cursor retCursor = null;
        switch (match) {
            case WORKFLOWS:
            	qb.setTables(Database.Table.WORKFLOWS);
            	break;
            case WORKFLOWS_ID:
            	qb.setTables(Database.Table.WORKFLOWS);
            	// Restricts the query to the id in the URI. SQLiteQueryBuilder ANDs this with the
            	// caller's selection: for example, workflow/7 with selection direction_id=?
            	// returns the row with _id 7 only if its direction_id matches.
            	qb.appendWhere(Contract.Workflow._ID + "=" + ContentUris.parseId(uri));
            	break;
            default:
                throw new UnsupportedOperationException("Unsupported uri: " + uri);
        }

        retCursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to this URI, so a later notifyChange on it makes the cursor's observers
        // reload.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    Uri itemUri = null;

		final int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mDatabase.getWritableDatabase();

		switch (match) {
		case WORKFLOWS: {
			// insertOrThrow raises SQLException instead of returning -1 when the row cannot be
			// written, so no -1 id reaches the returned URI.
			long _id = db.insertOrThrow(Database.Table.WORKFLOWS, null, values);

            // notifyChange on newly added Uri. It is up to the app to handle this notification and update the UI accordingly.
            getContext().getContentResolver().notifyChange(uri, null, true);

            // Builds the new row's URI: for example, _id 12 on .../workflow gives .../workflow/12,
            // the form update accepts.
            itemUri = ContentUris.withAppendedId(uri, _id);

			break;
		}        
		// Inserting into workflow/<id> is rejected; only the collection URI accepts new rows.
		default: {
			// Cause there is no table for this URI
			throw new IllegalArgumentException("Unsupported Uri");
		}
		}
		
		return itemUri;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		final int match = sUriMatcher.match(uri);
		SQLiteDatabase db = mDatabase.getWritableDatabase();

		switch (match) {
		case WORKFLOWS: {
			// A null selection deletes every row; the returned count is passed back to the caller.
			ret = db.delete(Database.Table.WORKFLOWS, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		}
		// Single-row URIs are rejected here; to delete one row, call the collection URI with an
		// _id selection.
		default: {
			// Cause there is no table for this URI
			throw new IllegalArgumentException("Unsupported Uri");
		}
		}
		
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        int rowsUpdated = 0;

        final int match = sUriMatcher.match(uri);
        switch (match) {
            case WORKFLOWS_ID:
                // With no extra selection only the id condition applies. Otherwise the id is ANDed
                // with the caller's selection in parentheses: workflow/3 with workflow_state_id=?
                // becomes _id=3 AND (workflow_state_id=?).
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(Database.Table.WORKFLOWS, values, Contract.Workflow._ID + "=" + ContentUris.parseId(uri), null);
                } else {
                    rowsUpdated = db.update(Database.Table.WORKFLOWS, values, Contract.Workflow._ID + "=" + ContentUris.parseId(uri) + " AND (" + selection + ")", selectionArgs);
                }

                // notifyChange on newly modified Uri. It is up to the app to handle this notification and update the UI accordingly.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            // This branch also catches the collection URI, so several rows cannot be updated in
            // one call through this provider.
            default: {
                // We don't want to update any uri not having an _id
                throw new IllegalArgumentException("Unsupported Uri");
            }
        }

        // Number of rows changed; 0 when the id does not exist or the selection excludes that row.
        return rowsUpdated;
	}
}

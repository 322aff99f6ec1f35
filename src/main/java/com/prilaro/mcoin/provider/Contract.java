/*
 * Defines the content URI, MIME types, column names and integer codes that the workflow content
 * provider, its SQLite schema and its callers all share. Provider matches incoming URIs against
 * CONTENT_AUTHORITY plus Path.WORKFLOW. Database builds its table from WorkflowColumns. The *Id
 * interfaces supply the integer values kept in the INTEGER columns. Changing the authority or path
 * therefore changes both the URIs callers build and the URIs Provider accepts.
 */
package com.prilaro.mcoin.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides MCoin API operations with information about the last transaction in a country/operator.
 *
 */
public final class Contract {

    public static final String CONTENT_AUTHORITY = "com.prilaro.mcoin";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    public static final String URI_MIME_TYPE_BASE = "/vnd.mcoin.";

    public interface Path {
        String WORKFLOW = "workflow";
    }

    /**
     * Values stored in the client_password_check_id column.
     */
    public interface ClientPasswordCheckId {
        int NOT_VALIDATED = 0;
        int VALIDATED = 1;
    }

    /**
     * Values stored in the direction_id column.
     */
    public interface DirectionId {
        int MO = 0;
        int MT = 1;
        int UNDETERMINED = 2;
    }

    /**
     * Values stored in the workflow_state_id column, running from 0 to 4.
     */
    public interface WorkflowStateId {
        int NONE = 0;
        int MO_TRIED_TO_SEND = 1;
        int MO_FAILED_TO_SEND = 2;
        int MO_SENT = 3;
        int MT_SENT = 4;
    }

    public interface WorkflowColumns {
        String COUNTRY_ID = "country_id";
        String COUNTRY_MCC = "country_mcc";
        String OPERATOR_ID = "operator_id";
        String OPERATOR_MNC = "operator_mnc";
        String TRANSACTION_ID = "transaction_id";
        String DIRECTION_ID = "direction_id";
        String LARGE_ACCOUNT = "large_account";
        String KEYWORD = "keyword";
        String WORKFLOW_STATE_ID = "workflow_state_id";
        String UPDATE_TIMESTAMP = "update_timestamp";
        String PRODUCT_ID = "product_id";
        String PRODUCT_DESCRIPTION = "product_description";
        String PRODUCT_NAME = "product_name";
        String PURCHASE_VALUE = "purchase_value";
        String PARTNER_ROLE_ID = "partner_role_id";
        String PARTNER_PASSWORD = "partner_password";
        String CLIENT_ID = "client_id";
        String CLIENT_PASSWORD = "client_password";
        String CLIENT_PASSWORD_CHECK_ID = "client_password_check_id";
        String DESTINATION_PHONE_NUMBER = "destination_phone_number";
    }

    /**
     * Contains information about the workflows of all operators.
     */
    public static abstract class Workflow implements BaseColumns, WorkflowColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(Path.WORKFLOW).build();
        /**
         * Evaluates to vnd.android.cursor.dir/vnd.mcoin.workflow. CONTENT_ITEM_TYPE uses the
         * cursor item base and gives vnd.android.cursor.item/vnd.mcoin.workflow. Provider.getType
         * returns these two strings.
         */
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + URI_MIME_TYPE_BASE + Path.WORKFLOW;
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + URI_MIME_TYPE_BASE + Path.WORKFLOW;
        /**
         * Orders rows by update_timestamp, oldest first.
         */
        public static final String SORT_ORDER_DEFAULT = Workflow.UPDATE_TIMESTAMP + " ASC";
    }
}

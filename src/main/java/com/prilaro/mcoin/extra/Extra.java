/*
 * Defines string keys for Bundle and Intent extras, each built when the class loads by appending
 * ".extra." and the field's own name to Configuration.PACKAGE_NAME, so every key from this library
 * shares one prefix. The keys fall into groups: purchase and partner data, workflow and error
 * state, started and finished flags for several requests, a large account and keyword, and
 * processing-outcome flags. ErrorFragment shows the usual pattern: it writes CURRENT_WORKFLOW_ID
 * and ERROR_MESSAGE into its arguments and saved state, and reads them back under the same keys.
 */
package com.prilaro.mcoin.extra;

import com.prilaro.mcoin.configuration.Configuration;

/**
 * Contains keys that are used for passing objects as extras between fragments,
 * activities, and broadcast receivers. The keys are prefixed with the package name
 * to avoid naming collisions.
 */
public class Extra {
    /**
     * Each value is the package name plus the field name, so PRODUCT_NAME becomes
     * "com.prilaro.mcoin.extra.PRODUCT_NAME". A new key should keep this pattern, because two
     * fields with equal strings would overwrite each other in the same Bundle.
     */
    public static final String PRODUCT_DESCRIPTION        = Configuration.PACKAGE_NAME + ".extra.PRODUCT_DESCRIPTION";
    public static final String PRODUCT_NAME               = Configuration.PACKAGE_NAME + ".extra.PRODUCT_NAME";
    public static final String PARTNER_ROLE_ID            = Configuration.PACKAGE_NAME + ".extra.PARTNER_ROLE_ID";
    public static final String PRODUCT_ID                 = Configuration.PACKAGE_NAME + ".extra.PRODUCT_ID";
    public static final String CLIENT_ID                  = Configuration.PACKAGE_NAME + ".extra.CLIENT_ID";
    public static final String PURCHASE_VALUE             = Configuration.PACKAGE_NAME + ".extra.PURCHASE_VALUE";
    public static final String PARTNER_PASSWORD           = Configuration.PACKAGE_NAME + ".extra.PARTNER_PASSWORD";
    public static final String LANGUAGE_CODE              = Configuration.PACKAGE_NAME + ".extra.LANGUAGE_CODE";
    public static final String CURRENT_WORKFLOW_ID        = Configuration.PACKAGE_NAME + ".extra.CURRENT_WORKFLOW_ID";
    public static final String ERROR_MESSAGE              = Configuration.PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    public static final String HAS_REQUEST_STARTED        = Configuration.PACKAGE_NAME + ".extra.HAS_REQUEST_STARTED";
    public static final String HAS_REQUEST_FINISHED       = Configuration.PACKAGE_NAME + ".extra.HAS_REQUEST_FINISHED";
    public static final String DESTINATION_PHONE_NUMBER   = Configuration.PACKAGE_NAME + ".extra.DESTINATION_PHONE_NUMBER";
    public static final String IS_PRODUCT_DESCRIPTION_VISIBLE = Configuration.PACKAGE_NAME + ".extra.IS_PRODUCT_DESCRIPTION_VISIBLE";
    public static final String CLIENT_PASSWORD                = Configuration.PACKAGE_NAME + ".extra.CLIENT_PASSWORD";
    
    /**
     * Each request here has a STARTED key and a FINISHED key whose strings differ only in the last
     * word. Reading with the wrong one of the pair gives no error; Bundle.getBoolean just returns
     * false for a key that was never written.
     */
    public static final String HAS_PRICE_POINTS_REQUEST_STARTED    = Configuration.PACKAGE_NAME + ".extra.HAS_PRICE_POINTS_REQUEST_STARTED";
    public static final String HAS_PRICE_POINTS_REQUEST_FINISHED   = Configuration.PACKAGE_NAME + ".extra.HAS_PRICE_POINTS_REQUEST_FINISHED";
    public static final String HAS_TRANSACTION_MECHANIC_REQUEST_STARTED = Configuration.PACKAGE_NAME + ".extra.HAS_TRANSACTION_MECHANIC_REQUEST_STARTED";
    public static final String HAS_TRANSACTION_MECHANIC_REQUEST_FINISHED = Configuration.PACKAGE_NAME + ".extra.HAS_TRANSACTION_MECHANIC_REQUEST_FINISHED";
    public static final String HAS_OPEN_TRANSACTION_REQUEST_STARTED        = Configuration.PACKAGE_NAME + ".extra.HAS_OPEN_TRANSACTION_REQUEST_STARTED";
    public static final String HAS_OPEN_TRANSACTION_REQUEST_FINISHED       = Configuration.PACKAGE_NAME + ".extra.HAS_OPEN_TRANSACTION_REQUEST_FINISHED";
    public static final String HAS_GET_STATUS_REQUEST_STARTED        = Configuration.PACKAGE_NAME + ".extra.HAS_GET_STATUS_REQUEST_STARTED";
    public static final String HAS_GET_STATUS_REQUEST_FINISHED       = Configuration.PACKAGE_NAME + ".extra.HAS_GET_STATUS_REQUEST_FINISHED";

    /**
     * These two keys follow the same prefix rule as the rest, so they cannot collide with an
     * unprefixed extra of the same name set by another app.
     */
    public static final String LARGE_ACCOUNT                = Configuration.PACKAGE_NAME + ".extra.LARGE_ACCOUNT";
    public static final String KEYWORD                      = Configuration.PACKAGE_NAME + ".extra.KEYWORD";
    
    /**
     * The three processing keys are independent strings. Setting one does not clear or imply the
     * others, so whoever writes them must keep them consistent.
     */
    public static final String IS_PROCESSING                       = Configuration.PACKAGE_NAME + ".extra.IS_PROCESSING";
    public static final String IS_PROCESSING_DONE_WITH_SUCCESS     = Configuration.PACKAGE_NAME + ".extra.IS_PROCESSING_DONE_WITH_SUCCESS";
    public static final String IS_PROCESSING_DONE_WITH_TIMEOUT     = Configuration.PACKAGE_NAME + ".extra.IS_PROCESSING_DONE_WITH_TIMEOUT";
}

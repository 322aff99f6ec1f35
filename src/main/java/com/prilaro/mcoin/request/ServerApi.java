/*
 * Holds the query parameter names and servlet URLs that ApiRequest uses to build every server
 * call. EndPoint builds each servlet URL once, when the enum initialises, by putting BASE_PATH's
 * URL in front of the servlet path. get() then returns that stored string.
 */
package com.prilaro.mcoin.request;

public class ServerApi {

    /**
     * Each key is sent exactly as written, case included.
     */
    public static final String PARAMETER_PARTNER_ROLE_ID = "PartnerRoleId";
    public static final String PARAMETER_PASSWORD = "Password";
    public static final String PARAMETER_VERSION_ID = "VersionId";
    public static final String PARAMETER_PRODUCT_ID = "ProductId";
    public static final String PARAMETER_PURCHASE_VALUE = "PurchaseValue";
    public static final String PARAMETER_OPERATOR_ID = "OpId";
    public static final String PARAMETER_COUNTRY_ID = "CountryId";
    public static final String PARAMETER_DESTINATION_PHONE_NUMBER = "Destination";
    public static final String PARAMETER_CLIENT_ID = "ClientId";
    public static final String PARAMETER_DIRECTION = "Direction";
    public static final String PARAMETER_TRANSACTION_ID = "TxId";
    public static final String PARAMETER_CLIENT_PASSWORD = "ClientPass";

    public enum EndPoint {
        BASE_PATH("http://api.example/neo-mb-facade"),
        /**
         * Enum constants are built in declaration order, so BASE_PATH must stay first; a constant
         * declared before it could not refer to it and would not compile.
         */
        GET_PRICE_POINTS(BASE_PATH, "/inAppGetPricePointsServlet"),
        CHECK_TRANSACTION(BASE_PATH, "/inAppTransactionMechanicServlet"),
        OPEN_TRANSACTION(BASE_PATH, "/inAppOpenTransactionServlet"),
        CHECK_STATUS(BASE_PATH, "/inAppGetStatusServlet"),
        VALIDATE_PASSWORD(BASE_PATH, "/inAppCheckPasswordServlet");

        private final String mPath;

        /**
         * Joins the two strings without a separator, so each servlet path must begin with a slash.
         */
        EndPoint(EndPoint basePath, String path) {
            mPath = basePath.get() + path;
        }

        EndPoint(String path) {
            mPath = path;
        }

        public final String get() {
            return mPath;
        }
    }
}

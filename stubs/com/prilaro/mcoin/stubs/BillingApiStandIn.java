/*
 * Stand-in for the carrier-billing API that request/ServerApi names; it is not the real service.
 * A small HTTP server on 127.0.0.1 that serves ServerApi's five servlets in plain text, as the
 * wrappers in request/response read them. start() points the JVM's http.proxyHost/http.proxyPort
 * at it, so the library's requests to ServerApi's host arrive here unchanged.
 *
 * It knows one partner with one product, and the countries and operators of
 * res/raw/operator_mapping.json. It answers unpaid: a transaction is paid only through pay(), and
 * the password that it "texts" to an MT phone is read only through password().
 */
package com.prilaro.mcoin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class BillingApiStandIn {

    public static final String PARTNER_ROLE_ID = "partner";
    public static final String PARTNER_PASSWORD = "partner-secret";
    public static final String PRODUCT_ID = "gems";

    /** countryId and the large account that MO keywords are texted to. */
    private static final String[][] COUNTRIES = {
            {"1", "68800"},
            {"2", "25500"},
    };

    /** countryId, operatorId, direction (0 MO, 1 MT), price values in cents ("0" takes any value). */
    private static final String[][] OPERATORS = {
            {"1", "1", "0", "99 199"},
            {"1", "2", "0", "199"},
            {"1", "3", "1", "0"},
            {"2", "4", "0", "0"},
            {"2", "5", "1", "99 199"},
            {"2", "6", "1", "0"},
    };

    private static class Transaction {
        String direction;
        String keyword;
        String largeAccount;
        String password;
        boolean passwordChecked;
        boolean paid;
    }

    private final Map<String, Transaction> mTransactions = new ConcurrentHashMap<>();
    private final AtomicInteger mNextTransactionId = new AtomicInteger(1001);
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;
    private volatile CountDownLatch mHold = new CountDownLatch(0);

    /** Starts on an ephemeral port and sends the JVM's HTTP requests to it. */
    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/neo-mb-facade/", this::handle);
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    /** Stops answering; the proxy settings stay, so requests then fail to connect. */
    public void stop() {
        mServer.stop(0);
    }

    /** Keeps the next answers back, as a slow network would, until release(). */
    public void hold() {
        mHold = new CountDownLatch(1);
    }

    public void release() {
        mHold.countDown();
    }

    /** The operator confirms the payment of a transaction. */
    public void pay(String transactionId) {
        mTransactions.get(transactionId).paid = true;
    }

    /** The password texted to the phone of an MT transaction. */
    public String password(String transactionId) {
        return mTransactions.get(transactionId).password;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            mHold.await();
        } catch (InterruptedException exception) {
            throw new IOException(exception);
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        if (!PARTNER_ROLE_ID.equals(query.get("PartnerRoleId"))
                || !PARTNER_PASSWORD.equals(query.get("Password"))) {
            body = "-3";
        } else if (path.endsWith("/inAppGetPricePointsServlet")) {
            body = pricePoints(query);
        } else if (path.endsWith("/inAppTransactionMechanicServlet")) {
            body = transactionMechanic(query);
        } else if (path.endsWith("/inAppOpenTransactionServlet")) {
            body = openTransaction(query);
        } else if (path.endsWith("/inAppCheckPasswordServlet")) {
            body = checkPassword(query);
        } else if (path.endsWith("/inAppGetStatusServlet")) {
            body = status(query);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    private String pricePoints(Map<String, String> query) {
        String largeAccount = largeAccount(query.get("CountryId"));
        if (largeAccount == null) {
            return "-7";
        }
        StringBuilder body = new StringBuilder("version=1");
        for (String[] operator : OPERATORS) {
            if (operator[0].equals(query.get("CountryId"))) {
                for (String priceValue : operator[3].split(" ")) {
                    body.append('\n').append(operator[0]).append('.').append(priceValue).append('.')
                            .append(operator[1]).append('=').append(largeAccount);
                }
            }
        }
        return body.toString();
    }

    private String transactionMechanic(Map<String, String> query) {
        String error = checkProductAndCountry(query);
        if (error != null) {
            return error;
        }
        String[] operator = operator(query.get("CountryId"), query.get("OpId"));
        return operator == null ? "-2" : operator[2] + "," + operator[1];
    }

    private String openTransaction(Map<String, String> query) {
        String error = checkProductAndCountry(query);
        if (error != null) {
            return error;
        }
        Transaction transaction = new Transaction();
        transaction.direction = query.get("Direction");
        String transactionId = String.valueOf(mNextTransactionId.getAndIncrement());
        if ("0".equals(transaction.direction)) {
            transaction.keyword = "PAY" + transactionId;
            transaction.largeAccount = largeAccount(query.get("CountryId"));
        } else if ("1".equals(transaction.direction)) {
            if (operator(query.get("CountryId"), query.get("OpId")) == null) {
                return "-2";
            }
            String destination = query.get("Destination");
            if (destination == null || destination.isEmpty()) {
                return "-1";
            }
            transaction.password = String.format("%04d", mRandom.nextInt(10000));
        } else {
            return "-8";
        }
        mTransactions.put(transactionId, transaction);
        return transactionId;
    }

    private String checkPassword(Map<String, String> query) {
        Transaction transaction = mTransactions.get(String.valueOf(query.get("TxId")));
        if (transaction == null) {
            return "-10";
        }
        if (transaction.password == null || !transaction.password.equals(query.get("ClientPass"))) {
            return "-9";
        }
        transaction.passwordChecked = true;
        return "1";
    }

    private String status(Map<String, String> query) {
        Transaction transaction = mTransactions.get(String.valueOf(query.get("TxId")));
        if (transaction == null) {
            return "-10";
        }
        if (transaction.paid) {
            return "4";
        }
        if ("0".equals(transaction.direction)) {
            return "200," + transaction.keyword + "," + transaction.largeAccount;
        }
        return transaction.passwordChecked ? "202" : "201";
    }

    private String checkProductAndCountry(Map<String, String> query) {
        if (!PRODUCT_ID.equals(query.get("ProductId"))) {
            return "-6";
        }
        return largeAccount(query.get("CountryId")) == null ? "-7" : null;
    }

    private static String largeAccount(String countryId) {
        for (String[] country : COUNTRIES) {
            if (country[0].equals(countryId)) {
                return country[1];
            }
        }
        return null;
    }

    private static String[] operator(String countryId, String operatorId) {
        for (String[] operator : OPERATORS) {
            if (operator[0].equals(countryId) && operator[1].equals(operatorId)) {
                return operator;
            }
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}

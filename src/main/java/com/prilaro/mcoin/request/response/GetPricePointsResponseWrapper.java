/*
 * Parses a getpricepoints body into a version string and a list of price points, one per line
 * after the first. Each later line has the form country.price.operator=largeAccount and is split
 * on the dots and the equals sign. When the body is a known error code, both fields stay null.
 */
package com.prilaro.mcoin.request.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper from all server api response from getpricepoints.
 */
public class GetPricePointsResponseWrapper
        extends ResponseWrapper {

    private String mVersion;
    private List<PricePoint> mPricePoints;

    public String getVersion() {
        return mVersion;
    }

    public List<PricePoint> getPricePoints() {
        return mPricePoints;
    }

    public GetPricePointsResponseWrapper(String response) {
        super(response);
        if (!hasErrorCode()) {
            // Splitting on runs of CR and LF accepts both line-ending styles and skips blank lines
            // between entries.
            String[] pricePoints = response.split("[\\r\\n]+");
            // For example "v=3" gives version "3"; a first line without "=" throws
            // ArrayIndexOutOfBoundsException.
            mVersion = pricePoints[0].split("=")[1];

            this.mPricePoints = new ArrayList<PricePoint>();

            for (int i = 1; i < pricePoints.length; ++i) {
                PricePoint pp = new PricePoint();
                // Line "55.199.1=4321" yields country "55", price "199", operator "1" and large
                // account "4321". Fewer than two dots or no "=" throws
                // ArrayIndexOutOfBoundsException.
                pp.setCountryId(pricePoints[i].split("=")[0].split("\\.")[0]);
                pp.setPriceValue(pricePoints[i].split("=")[0].split("\\.")[1]);
                pp.setOperatorId(pricePoints[i].split("=")[0].split("\\.")[2]);

                pp.setLargeAccount(pricePoints[i].split("=")[1]);

                this.mPricePoints.add(pp);
            }
        }
    }

    public class PricePoint {
        private String mCountryId;
        private String mPriceValue;
        private String mOperatorId;
        private String mLargeAccount;

        public String getCountryId() {
            return mCountryId;
        }

        public void setCountryId(String countryId) {
            mCountryId = countryId;
        }

        public String getPriceValue() {
            return mPriceValue;
        }

        public void setPriceValue(String priceValue) {
            mPriceValue = priceValue;
        }

        public String getOperatorId() {
            return mOperatorId;
        }

        public void setOperatorId(String operatorId) {
            mOperatorId = operatorId;
        }

        public String getLargeAccount() {
            return mLargeAccount;
        }

        public void setLargeAccount(String largeAccount) {
            mLargeAccount = largeAccount;
        }

    }
}

package com.common.android.ads;

/**
 * Ad unit ids from the remote config (Gson), each a comma-separated list that replaces the
 * manifest's ids when not empty.
 */
public class RemoteAdsConfig {
    /**
     * Gson fills these fields by name from the remote config. Any of them is null when absent.
     */
    private String phoneUnits;
    private String padUnits;
    private String phoneHouseUnits;
    private String padHouseUnits;

    public String getPhoneUnits() {
        return phoneUnits;
    }

    public String getPadUnits() {
        return padUnits;
    }

    public String getPhoneHouseUnits() {
        return phoneHouseUnits;
    }

    public String getPadHouseUnits() {
        return padHouseUnits;
    }
}

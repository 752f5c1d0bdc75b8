/*
 * Maps a billing response code to a fixed text for logs and results. Codes 9, 10 and every other
 * unlisted value fall to the default text, which carries the number.
 */
package com.common.android.iap;

/**
 * Texts of the Google Play billing response codes (11: no network, as the SDK passes it).
 */
public class ResponseCode {

    public static String getMessage(int code) {
        switch (code) {
            case 0:
                return "OK";
            case 1:
                return "User canceled";
            case 2:
                return "Service unavailable";
            case 3:
                return "Billing unavailable";
            case 4:
                return "Item unavailable";
            case 5:
                return "Developer error";
            case 6:
                return "Error";
            case 7:
                return "Item already owned";
            case 8:
                return "Item not owned";
            case 11:
                return "Network unavailable";
            default:
                // For example getMessage(-1) returns "Unknown error (-1)".
                return "Unknown error (" + code + ")";
        }
    }
}

/*
 * An immutable pair of a billing response code and its text; isSuccess is true only for code 0,
 * and toString prints both, e.g. "IabResult: OK (response: 0)".
 */
package com.common.android.iap;

/**
 * A billing response code with its message; 0 is success.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}

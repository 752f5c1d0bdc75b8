package com.common.android.iap;

/**
 * Listener of an inventory query (a type only).
 */
public interface QueryInventoryFinishedListener {
}

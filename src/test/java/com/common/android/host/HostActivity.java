package com.common.android.host;

import android.app.Activity;

/** The tests' host app's launcher activity. */
public class HostActivity extends Activity {
}

package com.common.android.host;

import android.app.Activity;

/** Another activity of the tests' host app. */
public class OtherActivity extends Activity {
}

package com.cyrano.tvlauncher;

import android.app.Activity;

/** Outline only, so that its callers compile; the issue that owns this screen writes it. */
public class UserActivity extends Activity {
}

package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Base of the settings screens. onCreate opens the "cyrano" preferences as sp; each subclass
 * then calls setContentView and initView itself.
 */
public abstract class BaseActivity extends Activity {

    protected SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("cyrano", MODE_PRIVATE);
        loadViewLayout();
    }

    protected abstract void loadViewLayout();

    protected abstract void findViewById();

    protected abstract void setListener();

    protected abstract void initView();

    protected void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }
}

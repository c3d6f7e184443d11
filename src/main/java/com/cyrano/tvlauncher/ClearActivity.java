/*
 * Shows how big the app's cache is and clears all of it when the button is pressed. After
 * clearing, it shows the new size and a toast. The clear button takes focus at start, so the
 * remote's OK key presses it at once.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.AppCacheManager;
import com.cyrano.tvlauncher.utils.Utils;

/**
 * 清理缓存页面：显示应用缓存大小，确认后清理全部缓存
 */
public class ClearActivity extends Activity {

	private TextView tvCacheSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clear);
		findViewById(R.id.setting_clear).setBackgroundResource(R.drawable.bg);
		tvCacheSize = (TextView) findViewById(R.id.tv_cache_size);
		View btnClear = findViewById(R.id.btn_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing runs before showCacheSize so that the label reports the size left after
				// clearing, not the old one.
				AppCacheManager.clearAllAppCache(ClearActivity.this);
				showCacheSize();
				Utils.showToast(ClearActivity.this, "缓存已清理", R.drawable.toast_smile);
			}
		});
		btnClear.requestFocus();
		showCacheSize();
	}

	private void showCacheSize() {
		tvCacheSize.setText("当前缓存：" + AppCacheManager.getFormatCacheSize(this));
	}
}

/*
 * Shows an about screen: app name and description from preferences as styled text, the installed
 * version, device model, Android release, a masked device ID, MAC and IP addresses, and a contact
 * button configured from preferences. It also posts a version check to the configured server.
 * parseUpdateResponse stores latestVersion, updateUrl and updateContent and sets hasNewVersion,
 * which the upgrade button reads to choose between checking again and opening an UpdateDialogView
 * overlay. Download progress comes back as downloadHandler messages that drive the overlay and, on
 * completion, pass the APK path to an installer. The overlay stays in the content root until
 * dismissUpdateDialog removes it and clears the field.
 */
package com.cyrano.tvlauncher;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.UpdateManager;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.view.UpdateDialogView;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关于页面Activity
 */
public class AboutActivity extends BaseActivity {
	
	private final String TAG = AboutActivity.class.getSimpleName();
	private TextView tvAboutVersion;
	private TextView tvMacAddress;
	private TextView tvIpAddress;
	private TextView tvDeviceModel;
	private TextView tvAndroidVersion;
	private TextView tvDeviceId;
	private LinearLayout btnCheckUpdate; // 升级按钮容器
	private TextView tvUpdateBtn; // 升级按钮文字
	private TextView tvAppInfo; // APP应用信息
	private TextView tvAboutCopyright; // 版权声明
	private LinearLayout btnContactService; // 联系客服按钮
	private TextView tvContactServiceBtn; // 联系客服按钮文字
	/**
	 * Reloaded from preferences in initAboutViews; launchContactService acts only on "url",
	 * "phone", "email", "qq", "wechat" and "copy", and a click does nothing for any other value.
	 */
	private String contactServiceType = "none"; // 联系客服类型
	private String contactServiceValue = ""; // 联系客服内容
	
	// 版本更新相关
	private String latestVersion = "";
	private String updateUrl = "";
	private String updateContent = "";
	/**
	 * Set only by parseUpdateResponse after a check that returned a version; while true, the
	 * upgrade button opens the update overlay instead of re-running checkForUpdate.
	 */
	private boolean hasNewVersion = false; // 是否有新版本
	/**
	 * Created lazily in downloadAndInstallUpdate; if it is still null when a download finishes,
	 * onDownloadComplete falls back to Utils.installApk.
	 */
	private UpdateManager updateManager;
	/**
	 * Non-null only while an overlay exists; dismissUpdateDialog resets it to null, and the
	 * progress message checks it before use.
	 */
	private UpdateDialogView updateDialogView; // 更新弹窗界面

	/**
	 * Left empty because onCreate sets the layout directly with setContentView.
	 */
	@Override
	protected void loadViewLayout() {
	}

	@Override
	protected void findViewById() {
		// These lookups must run before setListener and initAboutViews, which use the fields
		// without null checks; initView keeps that order.
		tvAppInfo = (TextView) findViewById(R.id.tv_app_info);
		tvAboutVersion = (TextView) findViewById(R.id.tv_about_version);
		btnCheckUpdate = (LinearLayout) findViewById(R.id.btn_check_update);
		tvUpdateBtn = (TextView) findViewById(R.id.tv_update_btn);
		btnContactService = (LinearLayout) findViewById(R.id.btn_contact_service);
		tvContactServiceBtn = (TextView) findViewById(R.id.tv_contact_service_btn);
		tvAboutCopyright = (TextView) findViewById(R.id.tv_about_copyright);
		tvMacAddress = (TextView) findViewById(R.id.tv_mac_address);
		tvIpAddress = (TextView) findViewById(R.id.tv_ip_address);
		tvDeviceModel = (TextView) findViewById(R.id.tv_device_model);
		tvAndroidVersion = (TextView) findViewById(R.id.tv_android_version);
		tvDeviceId = (TextView) findViewById(R.id.tv_device_id);
	}

	@Override
	protected void setListener() {
		// 升级按钮点击事件
		btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果有新版本，直接更新；否则检测更新
				if (hasNewVersion) {
					downloadAndInstallUpdate();
				} else {
					checkForUpdate();
				}
			}
		});
		
		// 联系客服按钮点击事件
		btnContactService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchContactService();
			}
		});
	}

	/**
	 * 初始化关于页面信息
	 */
	private void initAboutViews() {
		// APP应用信息（顶部，显示APP名称和描述）
		String appName = sp.getString("app_name", "");
		// A missing or empty app_name preference falls back to the app_name string resource.
		if (TextUtils.isEmpty(appName)) {
			appName = getString(R.string.app_name);
		}
		String appDescription = sp.getString("app_description", "");
		
		// 创建富文本：APP名称（橙色，更大字体）+ 描述（白色，小字体）
		SpannableStringBuilder builder = new SpannableStringBuilder(appName);
		// The description is joined after one space, so the name occupies exactly [0,
		// appName.length()) of the builder, the range the name spans below rely on.
		if (!TextUtils.isEmpty(appDescription)) {
			builder.append(" ").append(appDescription);
		}
		
		// 设置APP名称为橙色（FF6B00）
		int nameEnd = appName.length();
		builder.setSpan(
			new ForegroundColorSpan(Color.parseColor("#FF6B00")),
			0,
			nameEnd,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		// 设置APP名称为粗体
		builder.setSpan(
			new StyleSpan(Typeface.BOLD),
			0,
			nameEnd,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		// 设置APP名称字体更大（使用sm_20尺寸）
		int nameTextSize = getResources().getDimensionPixelSize(R.dimen.sm_20);
		builder.setSpan(
			new AbsoluteSizeSpan(nameTextSize),
			0,
			nameEnd,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
		);
		
		// 设置描述为白色（带透明度）
		if (nameEnd < builder.length()) {
			builder.setSpan(
				new ForegroundColorSpan(Color.parseColor("#CCFFFFFF")), // 白色，80%不透明度
				nameEnd,
				builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
			// 设置描述字体更小（使用sm_16尺寸）
			int descTextSize = getResources().getDimensionPixelSize(R.dimen.sm_16);
			builder.setSpan(
				new AbsoluteSizeSpan(descTextSize),
				nameEnd,
				builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
		}
		
		tvAppInfo.setText(builder);
		
		// 联系客服（根据配置显示或隐藏按钮）
		contactServiceType = sp.getString("contact_service_type", "none");
		contactServiceValue = sp.getString("contact_service_value", "");
		String contactServiceText = sp.getString("contact_service_text", "联系客服");
		
		// 更新联系客服按钮文字
		tvContactServiceBtn.setText(contactServiceText);
		
		// 根据配置显示或隐藏按钮
		if ("none".equals(contactServiceType) || TextUtils.isEmpty(contactServiceValue)) {
			// The button is shown only when a type other than "none" and a non-empty value are
			// both configured.
			btnContactService.setVisibility(View.GONE);
		} else {
			btnContactService.setVisibility(View.VISIBLE);
		}
		
		// 当前版本号
		try {
			// If the package lookup throws, a fixed "1.0.0" is shown instead.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = packageInfo.versionName;
			tvAboutVersion.setText(version);
		} catch (Exception e) {
			tvAboutVersion.setText("1.0.0");
		}
		
		// 初始化设备信息
		initAboutInfo();
		
        // 页面初始化时自动检测更新
         checkForUpdate();
	}

	/**
	 * 初始化关于页面信息（IP地址、MAC地址、设备型号、系统版本、设备ID）
	 */
	private void initAboutInfo() {
		// 设备型号
		String model = Build.MODEL;
		tvDeviceModel.setText(model != null ? model : "未知");
		
		// 系统版本
		String androidVersion = Build.VERSION.RELEASE;
		int sdkInt = Build.VERSION.SDK_INT;
		// Example: release "9" with SDK 28 gives "Android 9 (API 28)".
		String systemVersion = "Android " + (androidVersion != null ? androidVersion : "未知") + " (API " + sdkInt + ")";
		tvAndroidVersion.setText(systemVersion);
		
		// 设备ID（机器码）
		String deviceId = Utils.GetAndroidID(this);
		// IDs longer than eight characters show their first eight followed by exactly four
		// asterisks, whatever the real length; IDs of eight characters or fewer are shown in full.
		if (deviceId != null && deviceId.length() > 8) {
			// 只显示前8位，其余用*号隐藏
			String maskedDeviceId = deviceId.substring(0, 8) + "****";
			tvDeviceId.setText(maskedDeviceId);
		} else {
			tvDeviceId.setText(deviceId != null ? deviceId : "未知");
		}
		
		// MAC地址
		String macAddress = getMacAddress();
		// Both address helpers return an empty string on failure, which is shown as "--".
		tvMacAddress.setText(TextUtils.isEmpty(macAddress) ? "--" : macAddress);
		
		// IP地址
		String ipAddress = getLocalIpAddress();
		tvIpAddress.setText(TextUtils.isEmpty(ipAddress) ? "--" : ipAddress);
	}

	/**
	 * 获取本地IP地址
	 * 优先获取WiFi IP，如果没有则获取网络接口IP
	 */
	private String getLocalIpAddress() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			// Wi-Fi is tried first; a zero IP from the connection info means no address is
			// assigned, so the search moves on to all interfaces.
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				int ipInt = wifiManager.getConnectionInfo().getIpAddress();
				if (ipInt != 0) {
					return intToIp(ipInt);
				}
			}

			// The fallback returns the first non-loopback IPv4 address in interface enumeration
			// order and skips IPv6; if none is found or anything throws, the result is an empty
			// string.
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Logger.e("捕获异常", e);
		}
		return "";
	}

	/**
	 * 获取设备MAC地址
	 */
	private String getMacAddress() {
		try {
			WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
			if (wifiManager == null) {
				return "";
			}
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo == null) {
				return "";
			}
			String macAddress = wifiInfo.getMacAddress();
			// The Wi-Fi API's MAC is used only if it is non-empty and not the 02:00:00:00:00:00
			// placeholder that newer Android versions return instead of the real address;
			// otherwise the interfaces are read directly.
			if (!TextUtils.isEmpty(macAddress) && !"02:00:00:00:00:00".equals(macAddress)) {
				return macAddress.toUpperCase();
			}
			return getInterfaceMacAddress();
		} catch (Exception e) {
			Logger.e("捕获异常", e);
		}
		return "";
	}

	/**
	 * 从网络接口读取MAC地址（优先wlan0）
	 */
	private String getInterfaceMacAddress() throws Exception {
		String result = "";
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces != null && interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			byte[] hw = networkInterface.getHardwareAddress();
			// Interfaces without a six-byte hardware address, and loopback interfaces, are
			// skipped.
			if (hw == null || hw.length != 6 || networkInterface.isLoopback()) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : hw) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// Each byte becomes two uppercase hex digits, joined by colons, so bytes 0x0A and
				// 0xFF give "0A:FF".
				sb.append(String.format("%02X", b));
			}
			// wlan0 is returned as soon as it is found; otherwise the first qualifying interface
			// is kept as the result.
			if ("wlan0".equals(networkInterface.getName())) {
				return sb.toString();
			}
			if (result.length() == 0) {
				result = sb.toString();
			}
		}
		return result;
	}

	/**
	 * IP整型转字符串
	 */
	private String intToIp(int ipInt) {
		// The Wi-Fi API stores the address with the first octet in the lowest byte; e.g.
		// 0x0101A8C0 becomes 192.168.1.1.
		return String.format("%d.%d.%d.%d",
				(ipInt & 0xff),
				(ipInt >> 8 & 0xff),
				(ipInt >> 16 & 0xff),
				(ipInt >> 24 & 0xff));
	}

	/**
	 * 启动联系客服功能
	 */
	private void launchContactService() {
		// Returns early when no value is configured; the button is also hidden in that case.
		if (TextUtils.isEmpty(contactServiceValue)) {
			return;
		}
		
		try {
			// url passes the value unchanged to ACTION_VIEW, while phone and email get tel: and
			// mailto: prefixes; e.g. phone "12345" opens the dialer with "tel:12345".
			if ("url".equals(contactServiceType)) {
				// 打开网页
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contactServiceValue));
				startActivity(intent);
			} else if ("phone".equals(contactServiceType)) {
				// 拨打电话
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactServiceValue));
				startActivity(intent);
			} else if ("email".equals(contactServiceType)) {
				// 发送邮件
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contactServiceValue));
				startActivity(intent);
			} else if ("qq".equals(contactServiceType) || "wechat".equals(contactServiceType) || "copy".equals(contactServiceType)) {
				// 复制到剪贴板
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The three copy types all put the raw value on the clipboard and show it in a
				// toast.
				if (clipboard != null) {
					clipboard.setText(contactServiceValue);
					Utils.showToast("已复制: " + contactServiceValue, AboutActivity.this, R.drawable.toast_smile);
				}
			}
		} catch (Exception e) {
			// Any exception, such as no activity handling the intent, is logged and shown as a
			// failure toast.
			Logger.e("捕获异常", e);
			Utils.showToast("操作失败", AboutActivity.this, R.drawable.toast_err);
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * creating the activity, and it is passed to Utils.startDownloadApk. Code 1002 carries a Float
	 * percentage, 1003 the APK path, and 1004 signals failure.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				float percent = (Float) msg.obj;
				break;
			case 1002:
				// 更新进度与文字
				if (updateDialogView != null && msg.obj instanceof Float) {
					float downloadpercent = (Float) msg.obj;
					// The maximum passed is 100, so the Float is treated as a percentage.
					updateDialogView.updateDownloadProgress(downloadpercent, 100);
				}
				break;
			case 1003:
				// 下载完成
				String apkPath = (String) msg.obj;
				onDownloadComplete(apkPath);
				break;
			case 1004:
				// 下载失败
				dismissUpdateDialog();
				Utils.showToast("下载失败，请检查网络后重试", AboutActivity.this, R.drawable.toast_err);
				break;
			}
		}
	};
	
	/**
	 * 下载完成处理
	 */
	private void onDownloadComplete(String apkPath) {
		// The overlay is removed before installation starts.
		dismissUpdateDialog();
		// Uses the UpdateManager set up in downloadAndInstallUpdate, and falls back to
		// Utils.installApk when it was never created.
		if (updateManager != null) {
			updateManager.installApk(apkPath);
		} else {
			Utils.installApk(this, apkPath);
		}
	}
	
	/**
	 * 开始下载
	 */
	private void startDownload(String downloadUrl) {
		// 更新界面显示下载进度
		if (updateDialogView != null) {
			// The overlay switches to its progress view before the download begins; if it was
			// already dismissed, progress messages are ignored, but completion still installs.
			updateDialogView.showDownloadProgress();
		}
		// 开始下载
		Utils.startDownloadApk(this, downloadUrl, downloadHandler);
	}
	
	/**
	 * 关闭更新弹窗
	 */
	private void dismissUpdateDialog() {
		// Can be called when no overlay exists: the view is removed only while attached, and the
		// field is then cleared in every case.
		if (updateDialogView != null && updateDialogView.getParent() != null) {
			ViewGroup parent = (ViewGroup) updateDialogView.getParent();
			parent.removeView(updateDialogView);
		}
		updateDialogView = null;
	}

	/**
	 * 检测版本更新
	 */
	private void checkForUpdate() {
		// The server URL and every key are stored encoded in preferences and pass through
		// Rc4.decry_RC4 with PrefKeys.cipherKey before use; an empty URL aborts before the button
		// is locked.
		String serverUrl = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, PrefKeys.serverUrl, "") , PrefKeys.cipherKey);
		if (TextUtils.isEmpty(serverUrl)) {
			tvUpdateBtn.setText("检测失败");
			Utils.showToast("服务器地址未配置", AboutActivity.this, R.drawable.toast_err);
			return;
		}
		
		String rc4Key = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, PrefKeys.rc4Key, "") , PrefKeys.cipherKey);
		String rsaKey = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, PrefKeys.rsaKey, "") , PrefKeys.cipherKey);
		String aesKey = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, PrefKeys.aesKey, "") , PrefKeys.cipherKey);
		String aesIv = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, PrefKeys.aesIv, "") , PrefKeys.cipherKey);
		String appKey = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, PrefKeys.appKey, "") , PrefKeys.cipherKey);
		// Defaults to 1; getParams uses it to choose how the payload is encoded.
		int encryptType = SharePreferenceDataUtil.getSharedIntData(AboutActivity.this, PrefKeys.encryptType, 1);

		tvUpdateBtn.setText("检测中...");
		// The button stays disabled and the loading view stays up until a callback runs; both
		// parseUpdateResponse and the error listener close the loading view and re-enable the
		// button.
		btnCheckUpdate.setEnabled(false);
		Utils.loadingShow_tv(AboutActivity.this, R.string.load_msg);

		com.android.volley.RequestQueue queue = com.cyrano.tvlauncher.application.MyVolley.getRequestQueue();
		// The request goes to api.php under the server URL with the ini action and the
		// DeprecatedAliases.sourceTwo app value.
		String url = serverUrl + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=ini";
		
		new StringBuilder().append("版本检测URL: ").append(url);
		
		com.android.volley.Request<String> postRequest = new com.android.volley.toolbox.StringRequest(
				com.android.volley.toolbox.StringRequest.Method.POST, 
				url,
				new com.android.volley.Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						new StringBuilder().append("版本检测响应: ").append(response);
						parseUpdateResponse(response);
					}
				}, 
				new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(com.android.volley.VolleyError error) {
						new StringBuilder().append("版本检测失败: ").append(error != null ? error.toString() : "未知错误");
						if (error != null && error.getMessage() != null) {
							new StringBuilder().append("错误详情: ").append(error.getMessage());
						}
						Utils.loadingClose_Tv();
						tvUpdateBtn.setText("检测失败");
						btnCheckUpdate.setEnabled(true);
						Utils.showToast("网络请求失败，请检查网络", AboutActivity.this, R.drawable.toast_err);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> headers = new HashMap<String, String>();
				// Volley calls getHeaders when it sends the request, so the stored token is read
				// at send time rather than when the request is built.
				String token = com.cyrano.tvlauncher.utils.Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(AboutActivity.this, "Authorization", ""), PrefKeys.cipherKey);
				headers.put("Authorization", token);
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				// user, password and markcode all carry the same Android ID, followed by a
				// timestamp t.
				String a = "user=" + Utils.GetAndroidID(AboutActivity.this) + "&password=" + Utils.GetAndroidID(AboutActivity.this)
						+ "&markcode=" + Utils.GetAndroidID(AboutActivity.this) + "&t=" + com.cyrano.tvlauncher.utils.GetTimeStamp.timeStamp();
				String data = null;
				// Types 1 to 3 select the Rc4, Rsa or AES helper; any other type, or an Rsa
				// exception, leaves data null, while the sign is still computed over the plain
				// string joined with appKey.
				if (encryptType == 1) {
					data = com.cyrano.tvlauncher.utils.Rc4.encry_RC4_string(a, rc4Key);
				} else if (encryptType == 2) {
					try {
						data = com.cyrano.tvlauncher.utils.Rsa.encrypt_Rsa(a, rsaKey);
					} catch (Exception e) {
						Logger.e("捕获异常", e);
					}
				} else if (encryptType == 3) {
					data = com.cyrano.tvlauncher.utils.AES.encrypt_Aes(aesKey, a, aesIv);
				}
				String loginSign = com.cyrano.tvlauncher.utils.SignUtils.sign(a + "&" + appKey);
				Map<String, String> params = new HashMap<String, String>();
				params.put("data", data);
				params.put("sign", loginSign);
				return params;
			}
		};
		// Ten-second timeout, one retry, and a backoff multiplier of 1.
		postRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 1, 1.0f));
		queue.add(postRequest);
	}

	/**
	 * 解析更新响应
	 */
	private void parseUpdateResponse(String response) {
		// The loading view is closed first so it goes away whatever the outcome; the button is
		// re-enabled at the end after success and after caught failures.
		Utils.loadingClose_Tv();
		try {
			JSONObject responseObj = new JSONObject(response);
			String code = responseObj.optString("code");
			new StringBuilder().append("解析响应 - code: ").append(code);
			if ("200".equals(code)) {
				String msgStr = responseObj.optString("msg");
				// msg holds a second JSON string that is parsed again; app_bb, app_nshow and
				// app_nurl supply the version, the notes and the download URL.
				JSONObject msgObj = new JSONObject(msgStr);
				
				latestVersion = msgObj.optString("app_bb");
				updateContent = msgObj.optString("app_nshow");
				updateUrl = msgObj.optString("app_nurl");
				
				new StringBuilder().append("解析到版本号: ").append(latestVersion)
					.append(", 更新内容: ").append(updateContent)
					.append(", 更新地址: ").append(updateUrl);
				
				// 获取当前版本
				String currentVersion = Utils.getVersion(AboutActivity.this);
				new StringBuilder().append("当前版本: ").append(currentVersion)
					.append(", 服务器版本: ").append(latestVersion);
				
				// When the version is empty, and also when the code is not 200, failure is shown
				// and hasNewVersion keeps its earlier value.
				if (!TextUtils.isEmpty(latestVersion)) {
					// 比较版本号
					int compareResult = compareVersion(currentVersion, latestVersion);
					
					if (compareResult < 0) {
						// 有新版本
						hasNewVersion = true;
						tvUpdateBtn.setText("立即升级");
					} else {
						// 已是最新版本
						hasNewVersion = false;
						tvUpdateBtn.setText("已是最新版本");
					}
				} else {
					// 获取版本信息失败
					tvUpdateBtn.setText("检测失败");
					Utils.showToast("获取版本信息失败", AboutActivity.this, R.drawable.toast_err);
				}
			} else {
				tvUpdateBtn.setText("检测失败");
				Utils.showToast("获取版本信息失败", AboutActivity.this, R.drawable.toast_err);
			}
		} catch (Exception e) {
			Logger.e("捕获异常", e);
			new StringBuilder().append("解析版本信息异常: ").append(e.getMessage());
			tvUpdateBtn.setText("检测失败");
			Utils.showToast("解析版本信息失败", AboutActivity.this, R.drawable.toast_err);
		}
		btnCheckUpdate.setEnabled(true);
	}

	/**
	 * 比较版本号
	 * @return <0: version1 < version2, =0: version1 == version2, >0: version1 > version2
	 */
	private int compareVersion(String version1, String version2) {
		// 简单分割字符串进行比较
		String[] v1 = version1.split("\\.");
		// Segments are compared as integers, with missing segments counted as zero: "1.2" against
		// "1.10" compares 2 with 10 and returns -8, and "1.0" equals "1.0.0". A non-numeric
		// segment makes Integer.parseInt throw, and parseUpdateResponse catches that as a parse
		// failure.
		String[] v2 = version2.split("\\.");
		
		int maxLength = Math.max(v1.length, v2.length);
		for (int i = 0; i < maxLength; i++) {
			int num1 = i < v1.length ? Integer.parseInt(v1[i]) : 0;
			int num2 = i < v2.length ? Integer.parseInt(v2[i]) : 0;
			
			if (num1 != num2) {
				return num1 - num2;
			}
		}
		return 0;
	}

	/**
	 * 下载并安装更新
	 */
	 private void downloadAndInstallUpdate() {
        // updateUrl is filled only by a successful check; if it is empty there is nothing to
        // download.
        if (TextUtils.isEmpty(updateUrl)) {
            Utils.showToast("更新地址无效", AboutActivity.this, R.drawable.toast_err);
            return;
        }
        
        // 确保 UpdateManager 已初始化
        if (updateManager == null) {
            // Created on first use only; later update attempts reuse the same manager.
            updateManager = UpdateManager.getInstance();
            updateManager.init(this);
        }
        
        // 展示更新界面
        showUpdateDialog(updateContent, updateUrl);
    }
    
    /**
     * 显示更新界面
     */
    private void showUpdateDialog(String updateNotes, final String downloadUrl) {
        // 防止重复创建
        if (updateDialogView != null) {
            // Any existing overlay is removed first, so only one is attached to the content root.
            dismissUpdateDialog();
        }
        
        // 创建新的更新界面
        updateDialogView = new UpdateDialogView(this);
        
        // 获取当前版本号
        String currentVersion = "1.0.0";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = packageInfo.versionName;
        } catch (Exception e) {
            Logger.e("捕获异常", e);
        }
        
        // 将更新内容转换为列表（按分隔符分割）
        String[] contentArray = updateNotes.split(";");
        StringBuilder formattedContent = new StringBuilder();
        for (int i = 0; i < contentArray.length; i++) {
            formattedContent.append("• ").append(contentArray[i]);
            if (i < contentArray.length - 1) {
                formattedContent.append("\n\n");
            }
        }
        
        // 设置更新信息
        updateDialogView.setServerVersion(latestVersion);
        updateDialogView.setCurrentVersion(currentVersion);
        updateDialogView.setUpdateContent(formattedContent.toString());
        updateDialogView.setForceUpdate(false); // 设为非强制更新，允许跳过
        
        // 设置监听器
        updateDialogView.setOnUpdateListener(new UpdateDialogView.OnUpdateListener() {
            @Override
            public void onUpdateNow() {
                // 立即更新：开始下载
                startDownload(downloadUrl);
            }
            
            @Override
            public void onUpdateLater() {
                // 稍后升级：关闭窗体
                dismissUpdateDialog();
            }
        });
        
        // 添加到 Activity 的根布局
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        // The overlay fills the whole content view; if the root is not found, the view is created
        // but never attached.
        if (rootView != null) {
            rootView.addView(updateDialogView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ));
            // 确保“立即更新”按钮获取焦点
            updateDialogView.focusUpdateNowButton();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView depends on this layout being set first, because its lookups search this
		// hierarchy.
		setContentView(R.layout.layout_setting_about);
		findViewById(R.id.setting_about).setBackgroundResource(R.drawable.bg);
		initView();
	}

	@Override
	protected void initView() {
		// The order matters: views are looked up, then listeners are attached, then initAboutViews
		// fills the views and starts the automatic update check.
		findViewById();
		setListener();
		initAboutViews();
		
		// 初始化后让升级按钮获取初始焦点
		if (btnCheckUpdate != null) {
			// Focus is deferred with post, so it is requested only after the current setup on the
			// UI thread finishes.
			btnCheckUpdate.post(new Runnable() {
				@Override
				public void run() {
					if (btnCheckUpdate != null) {
						btnCheckUpdate.requestFocus();
					}
				}
			});
		}
	}
}

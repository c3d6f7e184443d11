/*
 * Checks whether the running app's version is acceptable, first offline and then against a server.
 * runCheck calls verifyCachedVersion, which hashes the signing certificate's public key, combines
 * it with the version name into a checksum, and compares that with a value stored in the
 * "version_check" preferences. If that passes, requestVersionCheck posts to the configured server
 * and handleServerResponse compares the local version with the server's "app_bb" value. Success
 * goes to the optional ValidationCallback, and failure shows a dialog that cannot be cancelled and
 * whose button ends the process. The same preferences hold last_check_time and check_result, which
 * let later network or parsing failures pass for thirty minutes after a good server reply.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.DeprecatedAliases;
import com.cyrano.tvlauncher.application.MyVolley;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 版本校验器
 */
public class VersionValidator {
    /**
     * Used for preferences, package info and dialogs; warnings only appear when this is an
     * Activity.
     */
    private Context context;
    /**
     * Optional; every success path checks it for null, so with no callback a success has no
     * visible effect.
     */
    private ValidationCallback validationCallback;

    public interface ValidationCallback {
        void onValidationSuccess();
        void onValidationFailed(String message);
    }

    public VersionValidator(Context context) {
        this.context = context;
    }

    /**
     * Joins the version and signature hash as "v|s|cyrano_tv", hashes the default-charset bytes
     * with MD5 and returns 32 uppercase hex characters. For example, version "2.9.16" with hash H
     * hashes "2.9.16|H|cyrano_tv". If MD5 is unavailable it returns an empty string.
     */
    private String computeChecksum(String v, String s) {
        try {
            String raw = v + "|" + s + "|cyrano_tv";
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] d = md5.digest(raw.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e("verify", "计算校验值失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * From API 28 the signers come from SigningInfo, and on older versions from the signatures
     * field; either way only the first signer is hashed. An empty result means no signer or an
     * error, and verifyCachedVersion treats that as a failure.
     */
    private String getAppSignature() {
        try {
            PackageManager p = context.getPackageManager();
            String pkg = context.getPackageName();
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo i = p.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                if (i != null) {
                    Signature[] s = i.getApkContentsSigners();
                    if (s != null && s.length > 0) return hashSignature(s[0]);
                }
            } else {
                Signature[] s = p.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
                if (s != null && s.length > 0) return hashSignature(s[0]);
            }
        } catch (Exception e) {
            android.util.Log.e("verify", "获取签名失败: " + e.getMessage());
        }
        return "";
    }

    private void requestVersionCheck() {
        // An empty server URL counts as success, so with no server configured only the offline
        // check applies.
        String u = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.SERVER_URL, ""), PrefKeys.PREFS_CIPHER_KEY);
        if (TextUtils.isEmpty(u)) {
            if (validationCallback != null) validationCallback.onValidationSuccess();
            return;
        }
        String n = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.RC4_KEY, ""), PrefKeys.PREFS_CIPHER_KEY);
        String r = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.RSA_KEY, ""), PrefKeys.PREFS_CIPHER_KEY);
        String a = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.AES_KEY, ""), PrefKeys.PREFS_CIPHER_KEY);
        String iv = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.AES_IV, ""), PrefKeys.PREFS_CIPHER_KEY);
        String k = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.APP_KEY, ""), PrefKeys.PREFS_CIPHER_KEY);
        // The mode defaults to 1 and is captured by getParams below, which uses it to choose the
        // encryption for the request body.
        int w = SharePreferenceDataUtil.getSharedIntData(context, PrefKeys.ENCRYPT_MODE, 1);
        RequestQueue q = MyVolley.getRequestQueue();
        // Volley method 1 is POST; the app identifier and act=ini go in the query string, and the
        // encrypted body goes in the form parameters.
        String x = u + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=ini";
        q.add(new StringRequest(1, x, new Response.Listener<String>() {
            @Override public void onResponse(String j) { handleServerResponse(j); }
        }, new Response.ErrorListener() {
            // A network error passes only if a successful server reply was recorded in the last 30
            // minutes; otherwise the blocking warning is shown.
            @Override public void onErrorResponse(VolleyError e) {
                if (wasCheckedRecently()) {
                    if (validationCallback != null) validationCallback.onValidationSuccess();
                } else showSecurityWarning("网络连接失败，无法验证应用版本");
            }
        }) {
            @Override public Map<String, String> getHeaders() {
                Map<String, String> m = new HashMap<>();
                // The header value is read from the "Authorization" preference and passed through
                // Rc4.decry_RC4 each time the request is built.
                m.put("Authorization", Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, "Authorization", ""), PrefKeys.PREFS_CIPHER_KEY));
                return m;
            }
            @Override protected Map<String, String> getParams() {
                // The Android ID is sent as user, password and markcode, followed by a timestamp.
                String da = "user=" + Utils.GetAndroidID(context) + "&password=" + Utils.GetAndroidID(context) +
                        "&markcode=" + Utils.GetAndroidID(context) + "&t=" + GetTimeStamp.timeStamp();
                // Mode 1 uses Rc4 with n, mode 2 uses Rsa with r, and mode 3 uses AES with a and
                // iv. Any other mode, or an RSA exception, leaves data null. The sign covers the
                // plain da plus "&" and k, whatever the mode.
                String sr = null;
                if (w == 1) sr = Rc4.encry_RC4_string(da, n);
                else if (w == 2) {
                    try { sr = Rsa.encrypt_Rsa(da, r); } catch (Exception e) { Logger.e("捕获异常", e); }
                } else if (w == 3) sr = AES.encrypt_Aes(a, da, iv);
                String s = SignUtils.sign(da + "&" + k);
                Map<String, String> m = new HashMap<>();
                m.put("data", sr);
                m.put("sign", s);
                return m;
            }
        });
    }

    /**
     * Expects a JSON reply whose code is "200" and whose msg field is itself a JSON string holding
     * app_bb.
     */
    private void handleServerResponse(String j) {
        try {
            JSONObject d = new JSONObject(j);
            String c = d.optString("code");
            if (!"200".equals(c)) {
                showSecurityWarning("服务器验证失败，请使用正版应用");
                return;
            }
            JSONObject m = new JSONObject(d.optString("msg"));
            String db = m.optString("app_bb");
            String cv = Utils.getVersion(context);

            // 记录检查结果
            context.getSharedPreferences("version_check", Context.MODE_PRIVATE).edit()
                    .putLong("last_check_time", System.currentTimeMillis())
                    .putBoolean("check_result", true)
                    .apply();

            // 使用语义版本号比较（2.10.0 > 2.9.16）
            int vCompare = compareVersions(cv, db);
            // The success time is recorded before this comparison, so even a warning here leaves
            // the 30-minute window open. An equal or older local version passes. For example,
            // local "2.10.0" against server "2.9.16" differs at the second segment, 10 > 9, so it
            // returns 1 and shows the warning.
            if (vCompare == 0) {
                // 版本一致，正常
                if (validationCallback != null) validationCallback.onValidationSuccess();
            } else if (vCompare < 0) {
                // 有新版本可用
                android.util.Log.d("verify", "检测到新版本: " + db + ", 当前版本: " + cv);
                if (validationCallback != null) validationCallback.onValidationSuccess();
            } else {
                // 当前版本高于服务器版本
                showSecurityWarning("应用版本异常\n当前版本: " + cv + "\n官方版本: " + db + "\n\n您使用的版本尚未发布或已被篡改，请使用正版应用。");
            }
        } catch (Exception e) {
            // Malformed JSON or an unparsable msg ends up here, and falls back to the same
            // 30-minute window as a network error.
            android.util.Log.e("verify", "处理服务器响应异常: " + e.getMessage());
            if (wasCheckedRecently()) {
                if (validationCallback != null) validationCallback.onValidationSuccess();
            } else showSecurityWarning("版本验证异常，请重新安装应用");
        }
    }

    /** 校验本地版本（离线兜底，验证签名+版本号匹配） */
    private boolean verifyCachedVersion() {
        // On first run, when either stored value is empty, the current checksum is stored and
        // trusted. A change of version also re-stores it. Only when the version is unchanged must
        // the checksum match, so a different signing key with the same version fails.
        try {
            String s = getAppSignature();
            if (TextUtils.isEmpty(s)) return false;
            String v = Utils.getVersion(context);
            if (TextUtils.isEmpty(v)) return false;
            String e = computeChecksum(v, s);
            SharedPreferences p = context.getSharedPreferences("version_check", Context.MODE_PRIVATE);
            String sv = p.getString("saved_version", "");
            String sc = p.getString("check_value", "");
            if (TextUtils.isEmpty(sc) || TextUtils.isEmpty(sv)) {
                p.edit().putString("saved_version", v).putString("check_value", e).apply();
                return true;
            }
            // 版本号变化：更新校验值
            if (!v.equals(sv)) {
                android.util.Log.d("verify", "版本号变化: " + sv + " -> " + v + ", 更新校验值");
                p.edit().putString("saved_version", v).putString("check_value", e).apply();
                return true;
            }
            // 版本号没变，校验应该匹配（确保签名没被篡改）
            return e.equals(sc);
        } catch (Exception ex) {
            android.util.Log.e("verify", "验证本地版本异常: " + ex.getMessage());
            return false;
        }
    }

    /**
     * When the context is not an Activity this returns without a dialog or a callback, so the
     * caller hears nothing. runOnUiThread lets it be called from any thread.
     */
    private void showSecurityWarning(String m) {
        if (!(context instanceof Activity)) return;
        Activity a = (Activity) context;
        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                AlertDialog.Builder b = new AlertDialog.Builder(a);
                b.setTitle("⚠️ 安全警告");
                b.setMessage(m);
                b.setCancelable(false);
                b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        d.dismiss();
                        // The process is killed first, and System.exit follows in case the process
                        // is still running.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                b.create().show();
            }
        });
    }

    /**
     * Compares the versions numerically, segment by segment, with a missing segment counting as 0,
     * so "2.9" equals "2.9.0". A non-numeric segment makes parseInt throw, and then the method
     * returns 0, which counts as equal.
     */
    private int compareVersions(String a, String b) {
        try {
            String[] av = a.split("\\.");
            String[] bv = b.split("\\.");
            int max = Math.max(av.length, bv.length);
            for (int i = 0; i < max; i++) {
                int ai = i < av.length ? Integer.parseInt(av[i]) : 0;
                int bi = i < bv.length ? Integer.parseInt(bv[i]) : 0;
                if (ai < bi) return -1;
                if (ai > bi) return 1;
            }
            return 0;
        } catch (Exception e) {
            android.util.Log.e("verify", "版本比较异常: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Parses the signature bytes as an X.509 certificate and hashes only its encoded public key
     * with SHA-256, giving 64 hex characters. The hash therefore follows the key, not other
     * certificate fields.
     */
    private String hashSignature(Signature s) {
        try {
            byte[] r = s.toByteArray();
            ByteArrayInputStream i = new ByteArrayInputStream(r);
            java.security.cert.CertificateFactory f = java.security.cert.CertificateFactory.getInstance("X509");
            java.security.cert.X509Certificate c = (java.security.cert.X509Certificate) f.generateCertificate(i);
            byte[] p = c.getPublicKey().getEncoded();
            MessageDigest d = MessageDigest.getInstance("SHA256");
            byte[] h = d.digest(p);
            StringBuilder sb = new StringBuilder();
            for (byte b : h) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            android.util.Log.e("verify", "转换签名失败: " + e.getMessage());
            return "";
        }
    }

    /**
     * True only when check_result is set and last_check_time is less than 30*60*1000 = 1,800,000
     * ms ago; with nothing stored, the time is 0 and the result is false.
     */
    private boolean wasCheckedRecently() {
        SharedPreferences p = context.getSharedPreferences("version_check", Context.MODE_PRIVATE);
        long t = p.getLong("last_check_time", 0);
        boolean r = p.getBoolean("check_result", false);
        return r && (System.currentTimeMillis() - t < 30 * 60 * 1000);
    }

    /**
     * The server request is sent only after the offline signature check passes; a failed offline
     * check stops here with a warning.
     */
    public void runCheck() {
        // 先离线校验签名匹配（防改包）
        if (!verifyCachedVersion()) {
            showSecurityWarning("应用版本信息异常，请使用正版应用");
            return;
        }
        // 签名通过后，在线检查版本
        requestVersionCheck();
    }
    /**
     * Set this before runCheck, because the result arrives later from the Volley response
     * listeners.
     */
    public void setValidationCallback(ValidationCallback c) { this.validationCallback = c; }
}

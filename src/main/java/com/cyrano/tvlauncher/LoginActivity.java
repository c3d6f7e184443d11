/*
 * Lets a TV user sign in or register with an account name and password, then hands the session to
 * the rest of the launcher. The login and register buttons check the two fields and build a
 * query-style parameter string. encryptAndSend encrypts that string with the scheme picked by the
 * stored ENCRYPT_TYPE, signs it and posts it through the shared Volley queue. The response
 * handlers decrypt the server's msg with the scheme stored at that moment, so request and reply
 * only match if the type stays the same. A successful login stores the profile and token in the
 * "cyrano" preferences, starts a cloud sync and finishes with RESULT_OK; a successful registration
 * runs a login with the same credentials.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.sync.CloudSyncManager;
import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.Rsa;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.Utils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 登录界面：TV 端账号密码登录
 */
public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    private TextView tvTitle;
    private EditText etUsername;
    private EditText etPassword;
    private LinearLayout btnLogin;
    private LinearLayout btnRegister;
    private LinearLayout btnBack;
    private SharedPreferences sp;
    /**
     * Base address decrypted from preferences in onCreate; every request path, which starts with
     * "/api.php", is appended to it as is.
     */
    private String User_url;
    private RequestQueue mQueue;
    /**
     * Encrypted payload and signature shared between encryptAndSend and getParams; getParams reads
     * them only when Volley builds the body, so they hold whatever the most recent encryptAndSend
     * call stored.
     */
    private String data;
    private String sign;

    /**
     * Turns a plain parameter string into an encrypted, signed POST and routes the reply to the
     * login or register handler by isLogin; userName and passWord only pass through to that
     * handler.
     */
    private void encryptAndSend(String params, String url, boolean isLogin, String userName, String passWord) {
        // Each key is kept RC4-encrypted under PREF_SECRET in preferences and is decrypted again
        // on every call rather than cached in a field.
        String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RC4_KEY, ""), PrefKeys.PREF_SECRET);
        String RSAKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RSA_KEY, ""), PrefKeys.PREF_SECRET);
        String AESKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_KEY, ""), PrefKeys.PREF_SECRET);
        String AESIV = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_IV, ""), PrefKeys.PREF_SECRET);
        String SIGNKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.SIGN_KEY, ""), PrefKeys.PREF_SECRET);
        // An unset type reads as 1, so the RC4 branch is the default.
        int ENCRYPT_TYPE = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);

        // Only the values 1, 2 and 3 assign data; any other type leaves data as the previous
        // request set it.
        if (ENCRYPT_TYPE == 1) {
            data = Rc4.encry_RC4_string(params, RC4KEY);
        } else if (ENCRYPT_TYPE == 2) {
            try {
                data = Rsa.encrypt_Rsa(params, RSAKEY);
            } catch (Exception e) {
                Logger.e("捕获异常", e);
            }
        } else if (ENCRYPT_TYPE == 3) {
            data = AES.encrypt_Aes(AESKEY, params, AESIV);
        }
        // The signature covers the plain parameters, not the encrypted ones, with "&" and the sign
        // key appended. For example it covers "account=u1&password=p&markcode=D&t=T&K", where K is
        // the sign key, whichever encryption type is used.
        sign = SignUtils.makeSign(params + "&" + SIGNKEY);

        // The overlay is closed in both response handlers, in the error listener and in onDestroy,
        // so every way a request can end removes it.
        Utils.loadingShow_tv(this, isLogin ? R.string.is_loading : R.string.is_registing);

        String fullUrl = User_url + url;
        Logger.d(TAG, (isLogin ? "登录" : "注册") + "请求URL: " + fullUrl);

        // Volley delivers these callbacks on the main thread, so the handlers can show toasts and
        // finish the activity directly.
        StringRequest stringRequest = new StringRequest(
                StringRequest.Method.POST,
                fullUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (isLogin) {
                            handleLoginResponse(response, userName, passWord);
                        } else {
                            handleRegisterResponse(response, userName, passWord);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Closes the overlay before the toast so a failed request leaves the
                        // screen usable again.
                        Utils.loadingClose_Tv();
                        Utils.showToast(LoginActivity.this, "网络连接失败，请重试", R.drawable.toast_err);
                        Logger.e(TAG, (isLogin ? "登录" : "注册") + "请求失败: " + (error != null ? error.getMessage() : "unknown"));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String UStoken = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(LoginActivity.this, "Authorization", ""), PrefKeys.PREF_SECRET);
                headers.put("Authorization", UStoken);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The body carries only the two form fields, data and sign; the plain parameters
                // never leave the device unencrypted.
                Map<String, String> params = new HashMap<>();
                params.put("data", data);
                params.put("sign", sign);
                return params;
            }
        };

        mQueue.add(stringRequest);
    }

    /**
     * Parses the login reply. A code of 200 leads to decrypting msg, storing the profile, starting
     * a sync and closing the screen. Any other code leads to showing the server's message.
     */
    private void handleLoginResponse(String response, String userName, String passWord) {
        Utils.loadingClose_Tv();
        Logger.d(TAG, "登录响应: " + response);

        String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RC4_KEY, ""), PrefKeys.PREF_SECRET);
        String RSAKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RSA_KEY, ""), PrefKeys.PREF_SECRET);
        String AESKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_KEY, ""), PrefKeys.PREF_SECRET);
        String AESIV = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_IV, ""), PrefKeys.PREF_SECRET);

        try {
            JSONObject root = new JSONObject(response);
            // optInt yields 0 when "code" is missing or not numeric, so such replies take the
            // failure branch.
            int code = root.optInt("code");

            if (code == 200) {
                String userDa;
                int ENCRYPT_TYPE = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);
                if (ENCRYPT_TYPE == 1) {
                    userDa = Rc4.decry_RC4(root.optString("msg"), RC4KEY);
                    // The round trip through JSONObject checks that the decrypted text is JSON. If
                    // it is not, the outer catch shows the parse-failure toast.
                    userDa = new JSONObject(userDa).toString();
                } else if (ENCRYPT_TYPE == 2) {
                    userDa = Rsa.decrypt_Rsa(root.optString("msg"), RSAKEY);
                    userDa = new JSONObject(userDa).toString();
                } else if (ENCRYPT_TYPE == 3) {
                    userDa = AES.decrypt_Aes(AESKEY, root.optString("msg"), AESIV);
                    userDa = new JSONObject(userDa).toString();
                } else {
                    // With an unknown type nothing past this point runs. The overlay is already
                    // closed, no toast appears and the screen stays open.
                    userDa = null;
                }

                if (userDa != null) {
                    JSONObject realData = new JSONObject(userDa);
                    String Ustoken = realData.optString("token");

                    // 解析用户信息
                    JSONObject userInfo = realData.optJSONObject("info");
                    // These defaults apply when the reply has no "info" object. The name falls
                    // back to what was typed, the score "fen" to "0", phone to 0 and Exit to 1.
                    String userId = "";
                    String userName_result = userName;
                    String vip = "";
                    String fen = "0";
                    String userPic = "";
                    String nickName = "";
                    String userEmail = "";
                    int userPhone = 0;
                    int exitStatus = 1;

                    if (userInfo != null) {
                        userId = userInfo.optString("id", "");
                        userPic = userInfo.optString("pic", "");
                        nickName = userInfo.optString("name", "");
                        vip = userInfo.optString("vip", "");
                        fen = userInfo.optString("fen", "0");
                        userEmail = userInfo.optString("email", "");
                        // The server's "user" value overrides the typed name. That overridden name
                        // is what gets stored and later compared for sync.
                        userName_result = userInfo.optString("user", userName);
                        userPhone = userInfo.optInt("phone", 0);
                        exitStatus = userInfo.optInt("Exit", 1);
                    }

                    // 保存到 SharedPreferences
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("userName", userName_result);
                    editor.putString("passWord", passWord);
                    editor.putString("vip", vip);
                    editor.putString("fen", fen);
                    // The same token is written under both "ckinfo" and "token", so readers of
                    // either key see the new session.
                    editor.putString("ckinfo", Ustoken);
                    editor.putString("token", Ustoken);
                    editor.putString("userId", userId);
                    editor.putString("userPic", userPic);
                    editor.putString("nickName", nickName);
                    editor.putString("userEmail", userEmail);
                    editor.putInt("userPhone", userPhone);
                    editor.putInt("Exit", exitStatus);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so the getString call below already sees the new userName.
                    editor.apply();

                    Utils.showToast(this, "登录成功", R.drawable.toast_smile);
                    Logger.d(TAG, "登录成功，用户: " + userName_result + ", VIP: " + vip);

                    // 检查账号切换并触发同步
                    CloudSyncManager syncManager = CloudSyncManager.getInstance(this);
                    // The config is refreshed before the last-synced user is read, so the
                    // comparison uses the current sync settings.
                    syncManager.refreshConfig();

                    String lastSyncUser = syncManager.getLastSyncUser();
                    String currentUser = sp.getString("userName", "");

                    // A different name, including a first login where nothing has been synced yet,
                    // goes through account-switch handling. Only the same name gets an incremental
                    // pull.
                    if (!currentUser.equals(lastSyncUser)) {
                        // 账号不同，检测切换
                        syncManager.checkAndHandleAccountSwitch();
                        Logger.d(TAG, "账号切换检测: 当前用户=" + currentUser + ", 上次同步用户=" + lastSyncUser);
                    } else {
                        // 同账号登录，执行增量同步
                        syncManager.syncIncrementalFromCloud();
                        Logger.d(TAG, "同账号登录，执行增量同步");
                    }

                    // 返回结果
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                // A failure msg may arrive encrypted and URL-encoded. If decrypting or decoding
                // throws, the raw server text is shown, or "登录失败" when msg is absent.
                String msg = root.optString("msg", "登录失败");
                try {
                    int ENCRYPT_TYPE = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);
                    if (ENCRYPT_TYPE == 1) {
                        msg = URLDecoder.decode(Rc4.decry_RC4(msg, RC4KEY), "UTF-8");
                    } else if (ENCRYPT_TYPE == 2) {
                        msg = URLDecoder.decode(Rsa.decrypt_Rsa(msg, RSAKEY), "UTF-8");
                    } else if (ENCRYPT_TYPE == 3) {
                        msg = URLDecoder.decode(AES.decrypt_Aes(AESKEY, msg, AESIV), "UTF-8");
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "解密错误信息失败: " + e.getMessage());
                }

                Utils.showToast(this, msg, R.drawable.toast_err);
                Logger.e(TAG, "登录失败: " + msg + " (code=" + code + ")");
            }
        } catch (Exception e) {
            // Reached for any unparsable reply or decrypted payload, after the overlay has already
            // been closed at the top.
            Utils.showToast(this, "解析响应失败", R.drawable.toast_err);
            Logger.e(TAG, "解析登录响应异常: " + e.getMessage());
        }
    }

    /**
     * Parses the register reply with the same key loading and message decryption as the login
     * handler. Success shows no result of its own and leads straight into a login.
     */
    private void handleRegisterResponse(String response, String userName, String passWord) {
        Utils.loadingClose_Tv();
        Logger.d(TAG, "注册响应: " + response);

        String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RC4_KEY, ""), PrefKeys.PREF_SECRET);
        String RSAKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RSA_KEY, ""), PrefKeys.PREF_SECRET);
        String AESKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_KEY, ""), PrefKeys.PREF_SECRET);
        String AESIV = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_IV, ""), PrefKeys.PREF_SECRET);

        try {
            JSONObject root = new JSONObject(response);
            int code = root.optInt("code");

            if (code == 200) {
                // 注册成功，自动登录
                Utils.showToast(this, "注册成功，正在登录", R.drawable.toast_smile);
                // Reuses the typed credentials. This reopens the overlay with the loading text,
                // and the outcome then arrives through handleLoginResponse.
                loginWithAccount(userName, passWord);
            } else {
                String msg = root.optString("msg", "注册失败");
                try {
                    int ENCRYPT_TYPE = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);
                    if (ENCRYPT_TYPE == 1) {
                        msg = URLDecoder.decode(Rc4.decry_RC4(msg, RC4KEY), "UTF-8");
                    } else if (ENCRYPT_TYPE == 2) {
                        msg = URLDecoder.decode(Rsa.decrypt_Rsa(msg, RSAKEY), "UTF-8");
                    } else if (ENCRYPT_TYPE == 3) {
                        msg = URLDecoder.decode(AES.decrypt_Aes(AESKEY, msg, AESIV), "UTF-8");
                    }
                } catch (Exception e) {
                    // On a decryption failure the raw or default "注册失败" message is still shown
                    // below.
                    Logger.e("捕获异常", e);
                }
                Utils.showToast(this, msg, R.drawable.toast_err);
                Logger.e(TAG, "注册失败: " + msg);
            }
        } catch (Exception e) {
            Utils.showToast(this, "解析响应失败", R.drawable.toast_err);
            Logger.e(TAG, "解析注册响应异常: " + e.getMessage());
        }
    }

    /**
     * sp, User_url and mQueue are set before the listeners are attached, so no click can reach
     * encryptAndSend before they exist. loadSavedAccount needs both sp and the views from
     * initViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 初始化
        sp = getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        User_url = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.BASE_URL, ""), PrefKeys.PREF_SECRET);
        mQueue = MyVolley.getRequestQueue();

        initViews();
        loadSavedAccount();
        setupClickListeners();
    }

    private void initViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        etUsername = (EditText) findViewById(R.id.et_username);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnLogin = (LinearLayout) findViewById(R.id.btn_login);
        btnRegister = (LinearLayout) findViewById(R.id.btn_register);
        btnBack = (LinearLayout) findViewById(R.id.btn_back);
    }

    /**
     * Pre-fills the fields with the name and password that the last successful login stored; empty
     * values leave the hints visible.
     */
    private void loadSavedAccount() {
        String savedUsername = sp.getString("userName", "");
        String savedPassword = sp.getString("passWord", "");
        if (!TextUtils.isEmpty(savedUsername)) {
            etUsername.setText(savedUsername);
        }
        if (!TextUtils.isEmpty(savedPassword)) {
            etPassword.setText(savedPassword);
        }
    }

    private void setupClickListeners() {
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRegister();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Input is trimmed first, so a field holding only spaces counts as empty and is rejected with
     * a toast before any request.
     */
    private void performLogin() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            Utils.showToast(this, R.string.No_account_entered, R.drawable.toast_err);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Utils.showToast(this, R.string.No_password_entered, R.drawable.toast_err);
            return;
        }

        loginWithAccount(username, password);
    }

    /**
     * Applies the same checks as login; only the request it sends differs.
     */
    private void performRegister() {
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            Utils.showToast(this, R.string.No_account_entered, R.drawable.toast_err);
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Utils.showToast(this, R.string.No_password_entered, R.drawable.toast_err);
            return;
        }

        registerAccount(username, password);
    }

    private void loginWithAccount(String username, String password) {
        String device_id = Utils.GetAndroidID(this);
        // For username "u1" and password "p" this yields "account=u1&password=p&markcode=<Android
        // ID>&t=<timestamp>". The values are joined without URL encoding.
        String params = "account=" + username + "&password=" + password + "&markcode=" + device_id + "&t=" + GetTimeStamp.timeStamp();
        // Login and registration hit the same endpoint and differ only in act, "user_logon" here
        // and "user_reg" below.
        String url = "/api.php?app=" + AppConfig.sourceTwo + "&act=user_logon";
        encryptAndSend(params, url, true, username, password);
    }

    private void registerAccount(String username, String password) {
        String device_id = Utils.GetAndroidID(this);
        // Registration sends the name under "user" where login uses "account"; the other fields
        // match.
        String params = "user=" + username + "&password=" + password + "&markcode=" + device_id + "&t=" + GetTimeStamp.timeStamp();
        String url = "/api.php?app=" + AppConfig.sourceTwo + "&act=user_reg";
        encryptAndSend(params, url, false, username, password);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the overlay if a request is still pending when the screen goes away, so it does
        // not outlive the activity.
        Utils.loadingClose_Tv();
    }
}

/*
 * Collects a recharge card code from an on-screen digit keypad and posts it, with the logged-in
 * account name, to a server endpoint. Keypad presses edit the shared cardCode builder, and
 * updateDisplay mirrors it to the screen after each change. Confirming checks for a non-empty code
 * and a stored userName before getCard builds the request. The server URL, cipher keys, app key
 * and auth token come from preferences and are each passed through Rc4.decry_RC4 with
 * PrefKeys.SECRET_KEY before use. The ENCRYPT_TYPE preference picks RC4, RSA or AES, both for
 * encrypting the request body and for decrypting the reply message in CardResponse.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.utils.AES;
import com.cyrano.tvlauncher.utils.GetTimeStamp;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.SignUtils;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.Rsa;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.Utils;
import com.cyrano.tvlauncher.utils.PrefKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 卡密充值Activity
 * 使用自定义数字键盘输入卡密
 */
public class CardRechargeActivity extends Activity implements View.OnClickListener {

    private TextView tv_card_code_display;
    private ImageView iv_clear_code;

    // 数字键盘
    private TextView btn_key_0, btn_key_1, btn_key_2, btn_key_3, btn_key_4;
    private TextView btn_key_5, btn_key_6, btn_key_7, btn_key_8, btn_key_9;
    private ImageView btn_backspace;
    private TextView btn_confirm_recharge;

    // 当前输入的卡密
    private StringBuilder cardCode = new StringBuilder();

    /**
     * Opened in onCreate; confirmRecharge reads the logged-in "userName" from it.
     */
    private SharedPreferences sp;
    /**
     * Shared Volley queue from MyVolley; getCard adds its request here, so the call returns before
     * the network work finishes.
     */
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_card_recharge);

        sp = getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        mQueue = MyVolley.getRequestQueue();

        // initView must run before setListener, since setListener calls setOnClickListener on the
        // views that initView looks up.
        initView();
        setListener();
    }

    private void initView() {
        tv_card_code_display = findViewById(R.id.tv_card_code_display);
        iv_clear_code = findViewById(R.id.iv_clear_code);

        btn_key_0 = findViewById(R.id.btn_key_0);
        btn_key_1 = findViewById(R.id.btn_key_1);
        btn_key_2 = findViewById(R.id.btn_key_2);
        btn_key_3 = findViewById(R.id.btn_key_3);
        btn_key_4 = findViewById(R.id.btn_key_4);
        btn_key_5 = findViewById(R.id.btn_key_5);
        btn_key_6 = findViewById(R.id.btn_key_6);
        btn_key_7 = findViewById(R.id.btn_key_7);
        btn_key_8 = findViewById(R.id.btn_key_8);
        btn_key_9 = findViewById(R.id.btn_key_9);
        btn_backspace = findViewById(R.id.btn_backspace);
        btn_confirm_recharge = findViewById(R.id.btn_confirm_recharge);
    }

    private void setListener() {
        btn_key_0.setOnClickListener(this);
        btn_key_1.setOnClickListener(this);
        btn_key_2.setOnClickListener(this);
        btn_key_3.setOnClickListener(this);
        btn_key_4.setOnClickListener(this);
        btn_key_5.setOnClickListener(this);
        btn_key_6.setOnClickListener(this);
        btn_key_7.setOnClickListener(this);
        btn_key_8.setOnClickListener(this);
        btn_key_9.setOnClickListener(this);
        btn_backspace.setOnClickListener(this);
        btn_confirm_recharge.setOnClickListener(this);
        iv_clear_code.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // A single listener serves every key and dispatches on the clicked view's id; ids not
        // matched below are ignored.
        int id = v.getId();

        if (id == R.id.btn_key_0) {
            appendDigit("0");
        } else if (id == R.id.btn_key_1) {
            appendDigit("1");
        } else if (id == R.id.btn_key_2) {
            appendDigit("2");
        } else if (id == R.id.btn_key_3) {
            appendDigit("3");
        } else if (id == R.id.btn_key_4) {
            appendDigit("4");
        } else if (id == R.id.btn_key_5) {
            appendDigit("5");
        } else if (id == R.id.btn_key_6) {
            appendDigit("6");
        } else if (id == R.id.btn_key_7) {
            appendDigit("7");
        } else if (id == R.id.btn_key_8) {
            appendDigit("8");
        } else if (id == R.id.btn_key_9) {
            appendDigit("9");
        } else if (id == R.id.btn_backspace) {
            backspace();
        } else if (id == R.id.iv_clear_code) {
            clearCode();
        } else if (id == R.id.btn_confirm_recharge) {
            confirmRecharge();
        }
    }

    /**
     * 追加数字
     */
    private void appendDigit(String digit) {
        // No length limit is applied, so the code grows with every digit press.
        cardCode.append(digit);
        updateDisplay();
    }

    /**
     * 退格
     */
    private void backspace() {
        // The guard keeps deleteCharAt from being called on an empty builder, which would throw;
        // on empty input the display is not refreshed.
        if (cardCode.length() > 0) {
            cardCode.deleteCharAt(cardCode.length() - 1);
            updateDisplay();
        }
    }

    /**
     * 清空输入
     */
    private void clearCode() {
        // Replaces the builder instead of emptying it; later appends go to the new instance, since
        // every method reads the field.
        cardCode = new StringBuilder();
        updateDisplay();
    }

    /**
     * 更新显示
     */
    private void updateDisplay() {
        tv_card_code_display.setText(cardCode.toString());

        // 控制清除按钮显示
        if (cardCode.length() > 0) {
            iv_clear_code.setVisibility(View.VISIBLE);
        } else {
            iv_clear_code.setVisibility(View.GONE);
            // The hint is set only on the empty path, so it appears when clear is pressed or after
            // backspace takes "7" down to "".
            tv_card_code_display.setHint("请输入您的兑换卡密码");
        }
    }

    /**
     * 确认充值
     */
    private void confirmRecharge() {
        String code = cardCode.toString();

        // Stops with an error toast before any network work when no digits were entered.
        if (code.isEmpty()) {
            Utils.showToast(this, "请输入卡密", R.drawable.toast_err);
            return;
        }

        // The null default lets TextUtils.isEmpty treat a missing key and an empty name the same
        // way, so neither sends a request.
        String account = sp.getString("userName", null);
        if (TextUtils.isEmpty(account)) {
            Utils.showToast(this, "请先登录", R.drawable.toast_err);
            return;
        }

        getCard(account, code);
    }

    /**
     * 调用充值API
     */
    private void getCard(final String account, final String code) {
        // The loading indicator is closed in both the success and the error listener, so it is
        // dismissed whichever way the request ends.
        Utils.loadingShow_tv(this, R.string.load_msg);

        // Every server setting below is stored encrypted and decrypted with the same SECRET_KEY; a
        // missing entry passes "" to decry_RC4.
        String url = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this,
                PrefKeys.SERVER_URL, ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);
        final String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this,
                PrefKeys.RC4_KEY, ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);
        final String RSAKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this,
                PrefKeys.RSA_KEY, ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);
        final String AESKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this,
                PrefKeys.AES_KEY, ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);
        final String AESIV = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this,
                PrefKeys.AES_IV, ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);
        final String Appkey = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(this,
                PrefKeys.APP_KEY, ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);

        // Defaults to 1, the RC4 branch, when no encryption type is stored.
        final int miType = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);

        // An anonymous StringRequest subclass supplies the headers and form parameters; the app id
        // comes from DeprecatedAliases.sourceTwo.
        StringRequest jsonArrayRequest = new StringRequest(Request.Method.POST,
                url + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=card",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Utils.loadingClose_Tv();
                        // The decrypted keys are captured as finals here, so the reply is decoded
                        // with the keys read when the request was built.
                        CardResponse(response, RC4KEY, RSAKEY, AESKEY, AESIV);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.loadingClose_Tv();
                Utils.showToast(CardRechargeActivity.this, "网络请求失败", R.drawable.toast_err);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The token is read and decrypted when Volley asks for the headers, not when
                // getCard starts.
                String token = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                        CardRechargeActivity.this, "Authorization", ""), com.cyrano.tvlauncher.utils.PrefKeys.SECRET_KEY);
                headers.put("Authorization", token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Values are joined without URL-encoding; for account "tv01" and code "1234" this
                // gives "account=tv01&kami=1234&t=" followed by the timestamp.
                String dataJson = "account=" + account + "&kami=" + code + "&t=" + GetTimeStamp.timeStamp();
                String miDataStr = null;

                // If the stored type is not 1, 2 or 3, or RSA encryption throws, miDataStr stays
                // null and is still put into "data".
                if (miType == 1) {
                    miDataStr = Rc4.encry_RC4_string(dataJson, RC4KEY);
                } else if (miType == 2) {
                    try {
                        miDataStr = Rsa.encrypt_Rsa(dataJson, RSAKEY);
                    } catch (Exception e) {
                        Logger.e("捕获异常", e);
                    }
                } else if (miType == 3) {
                    miDataStr = AES.encrypt_Aes(AESKEY, dataJson, AESIV);
                }

                // The signature covers the plaintext plus "&" and the app key, not the encrypted
                // text.
                String sign = SignUtils.sign(dataJson + "&" + Appkey);
                Map<String, String> params = new HashMap<>();
                params.put("data", miDataStr);
                params.put("sign", sign);
                return params;
            }
        };

        // Volley delivers onResponse and onErrorResponse on the main thread, which lets the
        // callbacks show toasts and call finish.
        mQueue.add(jsonArrayRequest);
    }

    /**
     * 处理充值回调
     */
    private void CardResponse(String response, String RC4KEY, String RSAKEY, String AESKEY, String AESIV) {
        try {
            JSONObject payObJ = new JSONObject(response);
            // optInt returns 0 when "code" is absent, which falls to the error branch below.
            int code = payObJ.optInt("code");
            String item = null;
            String decy = null;
            // The encryption type is read again here rather than passed in, so decryption follows
            // the setting stored at reply time.
            int miType = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);
            if (miType == 1) {
                item = payObJ.optString("msg");
                decy = Rc4.decry_RC4(item, RC4KEY);
            } else if (miType == 2) {
                item = payObJ.optString("msg");
                decy = Rsa.decrypt_Rsa(item, RSAKEY);
            } else if (miType == 3) {
                item = payObJ.optString("msg");
                decy = AES.decrypt_Aes(AESKEY, item, AESIV);
            }

            // Only 200 counts as success, and only success closes the screen; any other code shows
            // the server message and keeps the input for another try.
            if (code == 200) {
                // For an encryption type outside 1 to 3, decy stays null, and URLDecoder.decode
                // throws NullPointerException, which the general catch turns into the
                // parse-failure toast.
                Utils.showToast(this, URLDecoder.decode(decy, "UTF-8"), R.drawable.toast_smile);
                finish();
            } else {
                Utils.showToast(this, URLDecoder.decode(decy, "UTF-8"), R.drawable.toast_err);
            }
        } catch (UnsupportedEncodingException e) {
            // Both catch blocks log and show the same failure toast; the general one also covers
            // malformed JSON and decryption errors.
            Logger.e("捕获异常", e);
            Utils.showToast(this, "解析响应失败", R.drawable.toast_err);
        } catch (Exception e) {
            Logger.e("捕获异常", e);
            Utils.showToast(this, "解析响应失败", R.drawable.toast_err);
        }
    }
}

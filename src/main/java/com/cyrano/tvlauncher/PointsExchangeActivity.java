/*
 * Shows the user's cached points balance and a list of points-for-VIP-time offers, and redeems one
 * when its row is clicked. On creation it shows the balance from the "fen" preference, then POSTs
 * an encrypted, signed request for the offer list; the response "msg" is decrypted with the stored
 * encryption type and parsed into focusable rows. Clicking a row checks login, balance and token
 * locally before POSTing a second encrypted request for that offer, and on success subtracts the
 * cost from the cached balance. pointButtonList keeps the rows in display order and drives D-pad
 * focus between them and the back button; load or parse failures fall back to the empty state.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PointsExchangeActivity extends Activity {
    private TextView btnBack;
    private TextView tvCurrentPoints;
    private TextView tvPointsTip;
    private ScrollView scrollView;
    private LinearLayout llPointsButtons;
    private TextView tvEmptyTip;
    private RequestQueue mQueue;
    private SharedPreferences sp;
    /**
     * Rows in the same order as the children of llPointsButtons; the focus handlers index into it.
     * It stays empty until the offer list loads, so until then DPAD_DOWN on the back button is not
     * consumed.
     */
    private List<LinearLayout> pointButtonList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_points_exchange);

        sp = getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        mQueue = MyVolley.getRequestQueue();

        // initView must run first because updateCurrentPoints and the request callbacks write into
        // these views.
        initView();
        updateCurrentPoints();
        loadPointsExchangeConfig();
    }

    private void initView() {
        btnBack = (TextView) findViewById(R.id.btn_back);
        tvCurrentPoints = (TextView) findViewById(R.id.tv_current_points);
        tvPointsTip = (TextView) findViewById(R.id.tv_points_tip);
        scrollView = (ScrollView) findViewById(R.id.sv_points_buttons);
        llPointsButtons = (LinearLayout) findViewById(R.id.ll_points_buttons);
        tvEmptyTip = (TextView) findViewById(R.id.tv_empty_tip);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only a key-down DPAD_DOWN is consumed, moving focus to the first offer row; every other
        // key returns false so the default handling, including the click, still runs.
        btnBack.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                        && !pointButtonList.isEmpty()) {
                    pointButtonList.get(0).requestFocus();
                    return true;
                }
                return false;
            }
        });
    }

    private void updateCurrentPoints() {
        // The balance is the locally cached string, "0" when absent; this screen never fetches it
        // from the server, it only rewrites it after a successful exchange.
        String fen = sp.getString("fen", "0");
        if (tvCurrentPoints != null)
            tvCurrentPoints.setText("当前积分：" + fen);
    }

    private void loadPointsExchangeConfig() {
        // Each setting is stored RC4-encrypted under STORE_KEY and decrypted here once; the finals
        // are captured by the anonymous request below.
        final String dnsUrl = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.BASE_URL, ""), PrefKeys.STORE_KEY);
        final String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.RC4_KEY, ""), PrefKeys.STORE_KEY);
        final String RSAKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.RSA_KEY, ""), PrefKeys.STORE_KEY);
        final String AESKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.AES_KEY, ""), PrefKeys.STORE_KEY);
        final String AESIV = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.AES_IV, ""), PrefKeys.STORE_KEY);
        final String Appkey = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.APP_KEY, ""), PrefKeys.STORE_KEY);
        // Selects the cipher for the payload: 1 is RC4, 2 is RSA, 3 is AES, with 1 when unset. Any
        // other value leaves encryptdata null, so "data" goes out as null.
        final int miType = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);

        String url = dnsUrl + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=fen";
        // method 1 is POST
        StringRequest request = new StringRequest(1, url,
                response -> PointsConfigResponse(response),
                error -> {
                    // A network error just shows the empty state; there is no retry.
                    showEmpty();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // The Authorization value is read and decrypted again each time Volley builds the
                // headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Rc4.decry_RC4(
                        SharePreferenceDataUtil.getSharedStringData(
                                PointsExchangeActivity.this, "Authorization", ""), PrefKeys.STORE_KEY));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley builds the body, so the timestamp reflects send time.
                // The sign is taken over the plaintext, not the ciphertext, as
                // "t=<timestamp>&<appkey>".
                String data = "t=" + GetTimeStamp.timeStamp();
                String encryptdata = null;
                if (miType == 1) {
                    encryptdata = Rc4.encry_RC4_string(data, RC4KEY);
                } else if (miType == 2) {
                    try {
                        // If RSA encryption throws, the error is logged and the request is still
                        // sent with a null "data" and a valid sign.
                        encryptdata = Rsa.encrypt_Rsa(data, RSAKEY);
                    } catch (Exception e) {
                        Logger.e("捕获异常", e);
                    }
                } else if (miType == 3) {
                    encryptdata = AES.encrypt_Aes(AESKEY, data, AESIV);
                }
                String sign = SignUtils.sign(data + "&" + Appkey);
                Map<String, String> params = new HashMap<>();
                params.put("data", encryptdata);
                params.put("sign", sign);
                return params;
            }
        };
        mQueue.add(request);
    }

    /**
     * Volley delivers this on the main thread. The keys are re-read from preferences rather than
     * taken from the request, and the encryption type is also read at response time. Only a code
     * of 200 is decrypted; "msg" carries the ciphertext.
     */
    public void PointsConfigResponse(String response) {
        String RC4KEY = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RC4_KEY, ""), PrefKeys.STORE_KEY);
        String RSAKEY = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.RSA_KEY, ""), PrefKeys.STORE_KEY);
        String AESKEY = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_KEY, ""), PrefKeys.STORE_KEY);
        String AESIV = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.AES_IV, ""), PrefKeys.STORE_KEY);

        try {
            JSONObject jsonObject = new JSONObject(response);
            int requestCode = jsonObject.optInt("code");
            int miType = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);
            String decryptedData = null;

            if (requestCode == 200) {
                if (miType == 1) {
                    decryptedData = Rc4.decry_RC4(jsonObject.optString("msg"), RC4KEY);
                } else if (miType == 2) {
                    decryptedData = Rsa.decrypt_Rsa(jsonObject.optString("msg"), RSAKEY);
                } else if (miType == 3) {
                    decryptedData = AES.decrypt_Aes(AESKEY, jsonObject.optString("msg"), AESIV);
                }
                // A null or empty plaintext, including the case of an unknown encryption type,
                // shows the empty state.
                if (decryptedData != null && !decryptedData.isEmpty()) {
                    parsePointsConfig(decryptedData);
                } else {
                    showEmpty();
                }
            } else {
                showEmpty();
            }
        } catch (Exception e) {
            Logger.e("捕获异常", e);
            showEmpty();
        }
    }

    /**
     * Expects a JSON array of objects with "gid", "fen_num" and "vip_num"; each valid entry
     * becomes one clickable row.
     */
    private void parsePointsConfig(String data) {
        if (data == null || data.isEmpty()) {
            showEmpty();
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(data);
            // Clearing happens only after the array parses, so repeated loads don't duplicate
            // rows; if parsing fails, the old rows stay behind the hidden scroll view.
            llPointsButtons.removeAllViews();
            pointButtonList.clear();

            boolean hasContent = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                // Entries that are not objects or lack "gid" are skipped silently.
                if (item == null || !item.has("gid"))
                    continue;

                final String gid = item.optString("gid");
                int fenNum = item.optInt("fen_num", 0);
                int vipNum = item.optInt("vip_num", 0);

                // Missing numeric fields default to 0, so an entry without "fen_num" or "vip_num"
                // is skipped too.
                if (fenNum == 0 || vipNum <= 0)
                    continue;

                // Integer division: vip_num 72 gives 3 days, 30 gives 1, and 23 gives 0, and that
                // row is still shown with 0 days.
                final int vipDays = vipNum / 24;
                // The sign of fen_num is ignored, so -100 and 100 both cost 100 points.
                final int pointsCost = Math.abs(fenNum);

                // The " - " in the title is the separator createPointsExchangeButton splits on to
                // build the main and sub lines.
                LinearLayout pointBtn = createPointsExchangeButton(pointsCost + "积分 - 兑换" + vipDays + "天VIP");
                pointBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // gid, cost and days are per-row finals, so each row redeems its own
                        // offer.
                        exchangePointsByGid(gid, pointsCost, vipDays);
                    }
                });
                llPointsButtons.addView(pointBtn);
                pointButtonList.add(pointBtn);
                hasContent = true;
            }

            if (hasContent) {
                tvPointsTip.setText("积分兑换VIP时长");
                scrollView.setVisibility(View.VISIBLE);
                tvEmptyTip.setVisibility(View.GONE);

                // Key listeners are attached only after every row exists, so each one sees the
                // final list size. With 3 rows, UP on index 0 and DOWN on index 2 both jump to the
                // back button; other moves go to the adjacent row.
                for (int i = 0; i < pointButtonList.size(); i++) {
                    final int position = i;
                    LinearLayout btn = pointButtonList.get(i);
                    btn.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            // Key-up events are not consumed, so only one move happens per press.
                            if (event.getAction() != KeyEvent.ACTION_DOWN)
                                return false;

                            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                if (position == 0) {
                                    btnBack.requestFocus();
                                } else {
                                    pointButtonList.get(position - 1).requestFocus();
                                }
                                return true;
                            }

                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                if (position == pointButtonList.size() - 1) {
                                    btnBack.requestFocus();
                                } else {
                                    pointButtonList.get(position + 1).requestFocus();
                                }
                                return true;
                            }

                            // Center and enter keys fall through here so the row's click listener
                            // can fire.
                            return false;
                        }
                    });
                }
            } else {
                showEmpty();
            }
        } catch (Exception e) {
            Logger.e("捕获异常", e);
            showEmpty();
        }
    }

    /**
     * Builds one offer row: an icon on the left and a text column that fills the remaining width.
     * All sizes come from dimension resources in pixels.
     */
    private LinearLayout createPointsExchangeButton(String title) {
        LinearLayout button = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) getResources().getDimension(R.dimen.sm_16);
        button.setLayoutParams(params);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setBackgroundResource(R.drawable.bg_empower_item_selector);
        button.setGravity(android.view.Gravity.CENTER_VERTICAL);
        button.setPadding(
                (int) getResources().getDimension(R.dimen.sm_24),
                (int) getResources().getDimension(R.dimen.sm_20),
                (int) getResources().getDimension(R.dimen.sm_24),
                (int) getResources().getDimension(R.dimen.sm_20));
        // Being focusable, also in touch mode, lets D-pad focus land on the row and drive its
        // selector background.
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setMinimumHeight((int) getResources().getDimension(R.dimen.sm_80));

        ImageView iconView = new ImageView(this);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.sm_44),
                (int) getResources().getDimension(R.dimen.sm_44));
        iconParams.rightMargin = (int) getResources().getDimension(R.dimen.sm_16);
        iconView.setLayoutParams(iconParams);
        iconView.setImageResource(R.drawable.sdkplayer_vip_voucher_anim_ic);
        button.addView(iconView);

        LinearLayout textContainer = new LinearLayout(this);
        // Width 0 with weight 1 gives the text column all the width left after the icon.
        textContainer.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        textContainer.setOrientation(LinearLayout.VERTICAL);

        String mainText = title;
        String subText = "";
        // Splits on every hyphen: "100积分 - 兑换3天VIP" gives two trimmed parts, and any parts past
        // the second are dropped. A title made only of hyphens splits to an empty array, so the
        // checks keep the whole title as the main text.
        String[] parts = title.split("-");
        if (parts.length > 0) {
            mainText = parts[0].trim();
        }
        if (parts.length > 1) {
            subText = parts[1].trim();
        }

        TextView mainTextView = new TextView(this);
        mainTextView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mainTextView.setText(mainText);
        mainTextView.setTextColor(android.graphics.Color.WHITE);
        // getDimension already returns pixels, so the unit is PX to avoid scaling twice.
        mainTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.sm_26));
        mainTextView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        textContainer.addView(mainTextView);

        // The second line is added only when the title held a separator.
        if (!subText.isEmpty()) {
            TextView subTextView = new TextView(this);
            subTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            subTextView.setText(subText);
            subTextView.setTextColor(android.graphics.Color.parseColor("#80FFFFFF"));
            subTextView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.sm_18));
            subTextView.setPadding(0,
                    (int) getResources().getDimension(R.dimen.sm_8), 0, 0);
            textContainer.addView(subTextView);
        }

        button.addView(textContainer);
        return button;
    }

    /**
     * The local checks run in order (login, balance, token), and the first failure shows a toast
     * and sends nothing. An unparsable cached balance counts as 0, so any positive cost is
     * rejected.
     */
    private void exchangePointsByGid(final String gid, final int pointsCost, final int vipDays) {
        String userName = sp.getString("userName", null);
        if (TextUtils.isEmpty(userName)) {
            Utils.showToast(this, "请先登录", R.drawable.toast_err);
            return;
        }

        String fenStr = sp.getString("fen", "0");
        int currentPoints = 0;
        try {
            currentPoints = Integer.parseInt(fenStr);
        } catch (NumberFormatException e) {
            Logger.e("捕获异常", e);
        }

        if (currentPoints < pointsCost) {
            Utils.showToast(this, "积分不足", R.drawable.toast_err);
            return;
        }

        // The "ckinfo" preference is sent as the token inside the encrypted payload.
        final String token = sp.getString("ckinfo", "");
        if (TextUtils.isEmpty(token)) {
            Utils.showToast(this, "登录状态异常，请重新登录", R.drawable.toast_err);
            return;
        }

        final String dnsUrl = Rc4.decry_RC4(
                SharePreferenceDataUtil.getSharedStringData(this, PrefKeys.BASE_URL, ""), PrefKeys.STORE_KEY);
        final String RC4KEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.RC4_KEY, ""), PrefKeys.STORE_KEY);
        final String RSAKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.RSA_KEY, ""), PrefKeys.STORE_KEY);
        final String AESKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.AES_KEY, ""), PrefKeys.STORE_KEY);
        final String AESIV = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.AES_IV, ""), PrefKeys.STORE_KEY);
        final String Appkey = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(
                this, PrefKeys.APP_KEY, ""), PrefKeys.STORE_KEY);
        final int miType = SharePreferenceDataUtil.getSharedIntData(this, PrefKeys.ENCRYPT_TYPE, 1);

        // The loading indicator is closed in both the success handler and the error handler.
        Utils.loadingShow_tv(this, R.string.loading);

        // Uses act=get_fen for the exchange itself; the config request above uses act=fen.
        String url = dnsUrl + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=get_fen";
        // method 1 is POST
        StringRequest request = new StringRequest(1, url,
                response -> PointsExchangeResponse(response, pointsCost),
                error -> {
                    Utils.loadingClose_Tv();
                    Utils.showToast(this, "网络请求失败", R.drawable.toast_err);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Rc4.decry_RC4(
                        SharePreferenceDataUtil.getSharedStringData(
                                PointsExchangeActivity.this, "Authorization", ""), PrefKeys.STORE_KEY));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Same encryption and signing as the config request, but the payload also carries
                // the token and the offer id as "fid".
                String data = "token=" + token + "&fid=" + gid + "&t=" + GetTimeStamp.timeStamp();
                String encryptdata = null;
                if (miType == 1) {
                    encryptdata = Rc4.encry_RC4_string(data, RC4KEY);
                } else if (miType == 2) {
                    try {
                        encryptdata = Rsa.encrypt_Rsa(data, RSAKEY);
                    } catch (Exception e) {
                        Logger.e("捕获异常", e);
                    }
                } else if (miType == 3) {
                    encryptdata = AES.encrypt_Aes(AESKEY, data, AESIV);
                }
                String sign = SignUtils.sign(data + "&" + Appkey);
                Map<String, String> params = new HashMap<>();
                params.put("data", encryptdata);
                params.put("sign", sign);
                return params;
            }
        };
        mQueue.add(request);
    }

    /**
     * The loading indicator is closed first so it goes away even if parsing throws. On failure the
     * "msg" is shown as received, without decryption; the default text is used only when "msg" is
     * missing.
     */
    private void PointsExchangeResponse(String response, int pointsCost) {
        Utils.loadingClose_Tv();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.optInt("code");
            if (code == 200) {
                // The balance is updated locally instead of being re-fetched: a cached 250 with a
                // cost of 100 becomes 150, and the result is clamped at 0. If the cached value
                // can't be parsed, newPoints stays 0 and 0 is written.
                String currentFen = sp.getString("fen", "0");
                int newPoints = 0;
                try {
                    int currentPoints = Integer.parseInt(currentFen);
                    newPoints = currentPoints - pointsCost;
                    if (newPoints < 0)
                        newPoints = 0;
                } catch (NumberFormatException e) {
                    Logger.e("捕获异常", e);
                }
                // apply writes to disk in the background, but the in-memory preferences change at
                // once, so updateCurrentPoints reads the new value.
                sp.edit().putString("fen", String.valueOf(newPoints)).apply();
                updateCurrentPoints();
                Utils.showToast(this, "兑换成功", R.drawable.toast_smile);
            } else {
                String msg = jsonObject.optString("msg", "兑换失败");
                Utils.showToast(this, msg, R.drawable.toast_err);
            }
        } catch (Exception e) {
            Logger.e("捕获异常", e);
            Utils.showToast(this, "兑换失败", R.drawable.toast_err);
        }
    }

    /**
     * The null checks keep this safe to call from any callback; the rows already built stay in
     * llPointsButtons and pointButtonList, and only their container is hidden.
     */
    private void showEmpty() {
        if (scrollView != null)
            scrollView.setVisibility(View.GONE);
        if (tvEmptyTip != null)
            tvEmptyTip.setVisibility(View.VISIBLE);
        if (tvPointsTip != null)
            tvPointsTip.setText("暂无可用兑换选项");
    }
}

/*
 * Sells membership goods. loadGoodsList fetches the goods list from the server's api.php and
 * decrypts it; doPay picks one and asks the callback to offer the payment types, and pay(int)
 * hands the choice to startPay. startPay opens an order through BillingService, shows the pay area
 * and a QR code of the pay address, then polls on the main looper every QUERY_INTERVAL_MS until
 * the order is paid. The goods list, the chosen good and the open order id are shared instance
 * state, so the calls must come in that order; stopPayQuery, destroy or release end the polling.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.DeprecatedAliases;
import com.cyrano.tvlauncher.application.MyVolley;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import billing.BillingService;

/**
 * 支付辅助类：会员商品来自服务器（act=goods）；支付走支付服务，这里是它的替身
 * (stubs/lib/billing)，其订单一直未支付。
 */
public class PayHelper {

    /**
     * Filled by Gson from the server's JSON, so field names must match its keys; pay(int) uses
     * only gname and gmoney.
     */
    public static class GoodsInfo {
        public String id;
        public String name;
        public String price;
        public String description;
        public String cv;
        public String gname;
        public String gid;
        public String gmoney;
    }

    public interface PayCallback {
        void onGoodsLoaded(List<GoodsInfo> goods);
        void onShowPayTypeSelect(String[] types, String[] names);
        void onShowPayArea(String typeCode, String typeName, String qrUrl, String orderId, String amount);
        void onQrCodeGenerated(Bitmap qrBitmap);
        void onPaySuccess();
        void onPayFailed(String error);
    }

    /** How often an open order is asked whether it was paid. */
    private static final long QUERY_INTERVAL_MS = 3000;

    private Context context;
    private PayCallback callback;
    private final List<GoodsInfo> goods = new ArrayList<>();
    /**
     * The good chosen by doPay; pay(int) does nothing while it is null.
     */
    private GoodsInfo selected;
    /**
     * Id of the order being polled, or null when there is none, which also stops payQuery.
     */
    private String orderId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable payQuery = new Runnable() {
        @Override
        public void run() {
            // A cleared order or a destroyed helper ends the polling, because the runnable then
            // does not post itself again.
            if (orderId == null || callback == null) return;
            if (BillingService.isPaid(orderId)) {
                // Clearing the id first means any later run of this runnable returns at once
                // instead of reporting the order again.
                orderId = null;
                callback.onPaySuccess();
            } else {
                handler.postDelayed(this, QUERY_INTERVAL_MS);
            }
        }
    };

    public PayHelper(Context context, PayCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 加载商品列表：POST act=goods, signed and encrypted like the other api.php calls; the answer's
     * msg is the encrypted JSON array of the goods.
     */
    public void loadGoodsList() {
        String url = key(PrefKeys.SERVER_URL) + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=goods";
        StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject root = new JSONObject(response);
                // A code other than 200 is turned into an exception so it takes the same
                // onPayFailed path as malformed JSON.
                if (root.optInt("code") != 200) throw new IllegalStateException("code " + root.optInt("code"));
                // The old list is cleared only once the code check passes, and the callback gets a
                // copy so it cannot change the list doPay indexes.
                goods.clear();
                goods.addAll(Arrays.asList(new Gson().fromJson(cipher(root.optString("msg"), false), GoodsInfo[].class)));
                if (callback != null) callback.onGoodsLoaded(new ArrayList<>(goods));
            } catch (Exception e) {
                Logger.e("捕获异常", e);
                if (callback != null) callback.onPayFailed("商品加载失败");
            }
        }, error -> {
            if (callback != null) callback.onPayFailed("商品加载失败");
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", key("Authorization"));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // The plain text t=<timestamp> is sent encrypted as data, and sign covers the same
                // plain text joined to the app key with &.
                String data = "t=" + GetTimeStamp.timeStamp();
                Map<String, String> params = new HashMap<>();
                params.put("data", cipher(data, true));
                params.put("sign", SignUtils.sign(data + "&" + key(PrefKeys.APP_KEY)));
                return params;
            }
        };
        MyVolley.getRequestQueue().add(request);
    }

    /** 选择第 position 个商品，再选支付方式。 */
    public void doPay(int position) {
        // An out-of-range position, including any call before the goods have loaded, is ignored.
        if (position < 0 || position >= goods.size()) return;
        selected = goods.get(position);
        if (callback != null) callback.onShowPayTypeSelect(BillingService.TYPES, BillingService.NAMES);
    }

    /** Does nothing: an order is opened and followed by startPay. */
    public void pay(String orderNo) {}

    /** 获取商品列表：the same as loadGoodsList. */
    public void loadGoods() {
        loadGoodsList();
    }

    /**
     * 开始支付：opens an order with the payment service and shows where to pay it with its pay code,
     * then asks the service every few seconds whether it was paid.
     */
    public void startPay(String goodsName, String goodsPrice, String payType) {
        // Any earlier poll is removed first so only one query chain runs, even when startPay is
        // called again for a new order.
        stopPayQuery();
        String account = SharePreferenceDataUtil.getSharedStringData(context, "userName", "");
        // The first element of the returned array is kept as the order id; the second is shown as
        // the pay address and encoded into the QR code.
        String[] order = BillingService.order(account, goodsName, goodsPrice, payType);
        orderId = order[0];
        // The name is found by the type's position in TYPES; an unknown type gives -1, which
        // Math.max turns into 0, so the first name is shown.
        String typeName = BillingService.NAMES[Math.max(0, Arrays.asList(BillingService.TYPES).indexOf(payType))];
        if (callback != null) {
            callback.onShowPayArea(payType, typeName, order[1], orderId, goodsPrice);
            try {
                // A QR encoding failure is only logged: the pay area is already shown and polling
                // still starts.
                callback.onQrCodeGenerated(qrCode(order[1]));
            } catch (WriterException e) {
                Logger.e("捕获异常", e);
            }
        }
        handler.postDelayed(payQuery, QUERY_INTERVAL_MS);
    }

    /** The pay address as a QR code to scan. */
    private static Bitmap qrCode(String text) throws WriterException {
        // Encodes at 300 by 300 and copies the bits row by row into ARGB pixels, black for set
        // modules and white otherwise; the pixel for (x, y) sits at y * width + x.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** 用第 payType 种支付方式支付所选商品。 */
    public void pay(int payType) {
        // Needs a good chosen by doPay and a type index inside TYPES; otherwise nothing happens.
        if (selected == null || payType < 0 || payType >= BillingService.TYPES.length) return;
        startPay(selected.gname, selected.gmoney, BillingService.TYPES[payType]);
    }

    public void stopPayQuery() {
        handler.removeCallbacks(payQuery);
    }

    public void destroy() {
        stopPayQuery();
        // Dropping the callback makes a pending goods response do nothing and makes payQuery stop
        // on its next run.
        callback = null;
    }

    public void release() {
        destroy();
    }

    /** A server setting stored at start-up, decrypted. */
    private String key(String name) {
        // Stored settings are decrypted with PREF_SECRET on every call, not cached.
        return Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, name, ""), PrefKeys.PREF_SECRET);
    }

    /** Encrypts a request's text, or decrypts an answer, in the server's cipher mode. */
    private String cipher(String text, boolean encrypt) {
        try {
            // ENCRYPT_TYPE picks the cipher, defaulting to 1 (RC4); 2 uses RSA and 3 AES with a
            // stored key and IV. Any other value, or any exception, yields null.
            switch (SharePreferenceDataUtil.getSharedIntData(context, PrefKeys.ENCRYPT_TYPE, 1)) {
                case 1:
                    return encrypt ? Rc4.encry_RC4_string(text, key(PrefKeys.RC4_KEY)) : Rc4.decry_RC4(text, key(PrefKeys.RC4_KEY));
                case 2:
                    return encrypt ? Rsa.encrypt_Rsa(text, key(PrefKeys.RSA_KEY)) : Rsa.decrypt_Rsa(text, key(PrefKeys.RSA_KEY));
                case 3:
                    return encrypt ? AES.encrypt_Aes(key(PrefKeys.AES_KEY), text, key(PrefKeys.AES_IV))
                            : AES.decrypt_Aes(key(PrefKeys.AES_KEY), text, key(PrefKeys.AES_IV));
                default:
                    return null;
            }
        } catch (Exception e) {
            Logger.e("捕获异常", e);
            return null;
        }
    }
}

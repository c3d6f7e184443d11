package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付辅助类 - Stub 版本
 */
public class PayHelper {

    /**
     * Plain data holder. Every field is a string, including price and gmoney, so nothing here
     * parses numbers.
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

    private Context context;
    private PayCallback callback;

    public PayHelper(Context context, PayCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 加载商品列表 - Stub: 不执行任何操作
     */
    public void loadGoodsList() {}

    /**
     * 执行支付 - Stub: 不执行任何操作
     */
    public void doPay(int position) {}

    /**
     * This and the other empty methods do nothing and never call the callback, so callers waiting
     * on them get no reply.
     */
    public void pay(String orderNo) {}

    /**
     * 获取商品列表 - Stub: 调用回调返回空列表
     */
    public void loadGoods() {
        // Only loadGoods answers. It reports an empty list at once, on the caller's thread, and
        // only when a callback was given.
        if (callback != null) {
            callback.onGoodsLoaded(new ArrayList<GoodsInfo>());
        }
    }

    /**
     * 开始支付 - Stub: 不执行任何操作
     */
    public void startPay(String goodsName, String goodsPrice, String payType) {}

    public void pay(int payType) {}

    public void stopPayQuery() {}

    public void destroy() {}

    public void release() {}
}

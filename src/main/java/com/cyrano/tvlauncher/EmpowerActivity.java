/*
 * Runs the VIP purchase screen and acts as PayHelper's callback. onCreate shows the stored account
 * and its VIP text, then asks PayHelper for the goods list. Each goods button passes its index to
 * doPay. PayHelper answers with onShowPayTypeSelect, whose buttons pass a type index to pay, and
 * then with onShowPayArea and onQrCodeGenerated, which show the order and its code. Success closes
 * the screen. Failure shows its message both in the tip and as a toast.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.utils.PayHelper;
import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.Utils;

import java.util.List;

/**
 * 开通会员：the server's VIP goods, then the pay types, then where to pay the chosen goods, all
 * through PayHelper. Paying is the payment service's part (a stand-in here, whose orders stay
 * unpaid); the VIP itself is what the server sets, stored at the next login.
 */
public class EmpowerActivity extends Activity implements PayHelper.PayCallback {

    private PayHelper payHelper;
    private TextView tvPayTip;
    private LinearLayout llGoods;
    private LinearLayout llPayTypes;
    private TextView tvPayInfo;
    private ImageView ivPayQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empower);
        BackgroundThemeManager.getInstance(this).applyBackground(this);
        tvPayTip = findViewById(R.id.tv_pay_tip);
        llGoods = findViewById(R.id.ll_goods);
        llPayTypes = findViewById(R.id.ll_pay_types);
        tvPayInfo = findViewById(R.id.tv_pay_info);
        ivPayQr = findViewById(R.id.iv_pay_qr);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // An empty or missing userName counts as not logged in, so the VIP text is shown only next
        // to an account name.
        SharedPreferences sp = getSharedPreferences("cyrano", MODE_PRIVATE);
        String user = sp.getString("userName", "");
        ((TextView) findViewById(R.id.tv_vip_status)).setText(TextUtils.isEmpty(user) ? "未登录"
                : "当前账号：" + user + "　VIP：" + UserActivity.vipText(sp.getString("vip", "")));

        // The activity is both the context and the callback, so every PayHelper result comes back
        // through the methods below.
        payHelper = new PayHelper(this, this);
        payHelper.loadGoodsList();
    }

    @Override
    public void onGoodsLoaded(List<PayHelper.GoodsInfo> goods) {
        llGoods.removeAllViews();
        for (int i = 0; i < goods.size(); i++) {
            PayHelper.GoodsInfo g = goods.get(i);
            // A copy of i is needed because a lambda can only capture effectively final locals;
            // each button then passes its own index, so the third button calls doPay(2).
            final int position = i;
            addButton(llGoods, g.gname + "\n¥" + g.gmoney + (TextUtils.isEmpty(g.description) ? "" : "\n" + g.description),
                    v -> payHelper.doPay(position));
        }
        // An empty goods list leaves the row empty and the tip says there are no packages.
        tvPayTip.setText(goods.isEmpty() ? "暂无会员套餐" : "请选择会员套餐");
    }

    @Override
    public void onShowPayTypeSelect(String[] types, String[] names) {
        // Clears the buttons from an earlier choice and hides the previous order's text and code,
        // so choosing other goods starts from a blank pay area.
        llPayTypes.removeAllViews();
        tvPayInfo.setVisibility(View.GONE);
        ivPayQr.setVisibility(View.GONE);
        for (int i = 0; i < types.length; i++) {
            // The index into types is what pay receives, not the type code itself, and names[i]
            // labels the same entry as types[i].
            final int payType = i;
            addButton(llPayTypes, names[i], v -> payHelper.pay(payType));
        }
        tvPayTip.setText("请选择支付方式");
        // Moves focus to the first pay-type button so the remote lands in the new row; that child
        // exists only when types is not empty.
        llPayTypes.getChildAt(0).requestFocus();
    }

    @Override
    public void onShowPayArea(String typeCode, String typeName, String qrUrl, String orderId, String amount) {
        // The QR image is not set here; it arrives separately in onQrCodeGenerated, which makes it
        // visible.
        tvPayTip.setText("等待支付…");
        tvPayInfo.setText(typeName + " ¥" + amount + "\n订单号：" + orderId);
        tvPayInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onQrCodeGenerated(Bitmap qrBitmap) {
        ivPayQr.setImageBitmap(qrBitmap);
        ivPayQr.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPaySuccess() {
        Utils.showToast(this, "支付成功", R.drawable.toast_smile);
        finish();
    }

    @Override
    public void onPayFailed(String error) {
        tvPayTip.setText(error);
        Utils.showToast(this, error, R.drawable.toast_err);
    }

    /**
     * Width 0 with weight 1 makes every button in a row share the width equally, so three buttons
     * each take a third minus their side margins. getDimension returns pixels, which is why the
     * text size is set in COMPLEX_UNIT_PX.
     */
    private void addButton(LinearLayout row, String text, View.OnClickListener listener) {
        TextView button = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int margin = getResources().getDimensionPixelSize(R.dimen.sm_12);
        params.setMargins(margin, 0, margin, 0);
        button.setBackgroundResource(R.drawable.bg_dialog_button);
        button.setFocusable(true);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(getResources().getColor(R.color.dialog_text));
        button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sm_26));
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button, params);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // payHelper is created in onCreate, so it is set by the time destroy is called here.
        payHelper.destroy();
    }
}

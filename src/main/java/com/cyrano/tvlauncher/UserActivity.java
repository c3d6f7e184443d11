/*
 * Shows the signed-in user's profile from the "cyrano" preferences and offers login, card
 * recharge, points exchange and logout. onCreate binds the views and click handlers once, and
 * onResume redraws everything through showUser each time the screen comes back, so values written
 * while another screen was on top appear on return. Logout removes the login keys, resets the
 * cloud sync state and redraws through the same showUser path. vipText turns the stored expiry
 * seconds into the VIP label.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.sync.CloudSyncManager;
import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 个人中心：the signed-in user's profile (name, account, VIP expiry and points, as the server's
 * answer to the last login gave them) and the entries to log in, card recharge, points exchange
 * and log out.
 */
public class UserActivity extends Activity {

    /** What a login stores (LoginActivity); logging out removes it. */
    private static final String[] LOGIN_KEYS = {"userName", "passWord", "vip", "fen", "ckinfo", "token", "userId",
            "userPic", "nickName", "userEmail", "userPhone", "Exit"};

    private SharedPreferences sp;
    private ImageView ivUserPic;
    private TextView tvNickName;
    private TextView tvUserName;
    private TextView tvVipStatus;
    private TextView tvUserFen;
    private View btnLogin;
    private View btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        BackgroundThemeManager.getInstance(this).applyBackground(this);
        // Must be set before onResume runs showUser, which reads it, and logout edits the same
        // file.
        sp = getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        ivUserPic = findViewById(R.id.iv_user_pic);
        tvNickName = findViewById(R.id.tv_nick_name);
        tvUserName = findViewById(R.id.tv_user_name);
        tvVipStatus = findViewById(R.id.tv_vip_status);
        tvUserFen = findViewById(R.id.tv_user_fen);
        btnLogin = findViewById(R.id.btn_login);
        btnLogout = findViewById(R.id.btn_logout);

        // Nothing here reads a result from the login screen; the onResume redraw picks up the new
        // login.
        btnLogin.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.btn_card_recharge).setOnClickListener(v -> startActivity(new Intent(this, CardRechargeActivity.class)));
        findViewById(R.id.btn_points_exchange).setOnClickListener(v -> startActivity(new Intent(this, PointsExchangeActivity.class)));
        btnLogout.setOnClickListener(v -> logout());
    }

    @Override
    protected void onResume() {
        super.onResume();
        showUser();
    }

    private void showUser() {
        String user = sp.getString("userName", "");
        // Only a non-empty userName counts as logged in; the other keys only change what is shown.
        boolean loggedIn = !TextUtils.isEmpty(user);
        String nickName = sp.getString("nickName", "");
        // Logged out always shows 未登录; otherwise an empty nickName falls back to the account, so
        // userName "abc" with nickName "" shows "abc".
        tvNickName.setText(!loggedIn ? "未登录" : TextUtils.isEmpty(nickName) ? user : nickName);
        tvUserName.setText(loggedIn ? "账号：" + user : "登录后可查看会员与积分");
        // VIP and points texts are filled even when logged out, but the next lines hide them then.
        tvVipStatus.setText("VIP：" + vipText(sp.getString("vip", "")));
        tvUserFen.setText("积分：" + sp.getString("fen", "0"));
        tvVipStatus.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        tvUserFen.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        btnLogin.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        btnLogout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        String pic = sp.getString("userPic", "");
        if (loggedIn && !TextUtils.isEmpty(pic)) {
            Glide.with(this).load(pic).placeholder(R.drawable.ic_img_empty).into(ivUserPic);
        } else {
            // Cancels any pending Glide load so it cannot overwrite the placeholder set on the
            // next line.
            Glide.with(this).clear(ivUserPic);
            ivUserPic.setImageResource(R.drawable.ic_img_empty);
        }
    }

    /** Forgets the login, and with it the cloud sync of this user's history and favourites. */
    private void logout() {
        SharedPreferences.Editor editor = sp.edit();
        for (String key : LOGIN_KEYS) editor.remove(key);
        // apply() updates the in-memory preferences at once, so showUser below already sees the
        // user as logged out.
        editor.apply();
        CloudSyncManager syncManager = CloudSyncManager.getInstance(this);
        syncManager.clearSyncState();
        syncManager.clearLastSyncUser();
        syncManager.refreshConfig();
        Utils.showToast(this, "已退出登录", R.drawable.toast_smile);
        showUser();
        // The logout button has just become GONE, so focus goes to the now-visible login button.
        btnLogin.requestFocus();
    }

    /** The VIP expiry that the server gives, in Unix seconds; "999999999" is for ever. */
    static String vipText(String vip) {
        // Checked before parsing, since this number would otherwise read as an ordinary expiry
        // already past.
        if ("999999999".equals(vip)) return "永久会员";
        long until;
        try {
            until = Long.parseLong(vip);
        } catch (NumberFormatException e) {
            // An empty or non-numeric value (the default is "") ends up as 0, that is 未开通.
            until = 0;
        }
        if (until <= 0) return "未开通";
        // Seconds are multiplied by 1000 for Date; the pattern is formatted in the device's
        // default time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(until * 1000));
        // Compared in seconds; an expiry equal to the current second still counts as valid.
        return until < System.currentTimeMillis() / 1000 ? "已过期（" + date + "）" : "有效期至 " + date;
    }
}

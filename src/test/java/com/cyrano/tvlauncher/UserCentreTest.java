/*
 * Drives UserActivity, LoginActivity and EmpowerActivity with StubServer running. The tests check
 * profile text, button visibility, stored login keys, cloud sync state, and the history and
 * favourites kept in VodDao. Each test starts from a fresh UserActivity, built in the @Before
 * method after CloudSyncManager's singleton has been cleared. logIn returns to that same
 * controller by pausing and resuming it, so the screen rereads the login. The VIP test advances
 * the main looper to drive the page's payment checks and marks the order paid through
 * BillingService.
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrano.tvlauncher.sync.CloudSyncManager;
import com.cyrano.tvlauncher.vod.dao.VodDao;
import com.cyrano.tvlauncher.vod.db.Album;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import billing.BillingService;
import stubserver.StubServer;

/**
 * The user centre and the VIP page as the home screen opens them (a plain intent), against the
 * stand-in server, whose data file holds demo/123456 (演示用户, 120 points, cloud history and a
 * favourite) and viewer/viewer88, neither of them VIP.
 */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

    /**
     * The "cyrano" preferences file, where login keys such as userName, token and vip are checked.
     */
    private SharedPreferences prefs;
    /**
     * Kept as a controller, not just the activity, so that logIn can pause and resume the same
     * user centre.
     */
    private ActivityController<UserActivity> centre;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Before
    public void openTheUserCentre() throws Exception {
        // Cloud sync is a singleton over the application of the test that first used it.
        java.lang.reflect.Field instance = CloudSyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A null static field makes the next getInstance build a manager over this test's
        // application.
        instance.set(null, null);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        centre = Robolectric.buildActivity(UserActivity.class).setup();
    }

    private String text(int id) {
        return ((TextView) centre.get().findViewById(id)).getText().toString();
    }

    private static String toastText() {
        // The toast's view is a ViewGroup whose second child holds the message, so index 1 is
        // read.
        ViewGroup box = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    /** Logs in on the login screen that the user centre opens, then comes back to the user centre. */
    private void logIn(String user, String password) throws Exception {
        centre.get().findViewById(R.id.btn_login).performClick();
        // The login button only starts LoginActivity by intent. The test builds the screen from
        // that intent itself.
        Intent next = shadowOf(centre.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishes only after the server has answered, so the test polls
        // isFinishing.
        await(login::isFinishing);
        // Pause then resume makes the user centre refresh from the stored login.
        centre.pause().resume();
    }

    @Test
    public void loggingInFromTheUserCentreShowsTheServersProfile() throws Exception {
        assertEquals("未登录", text(R.id.tv_nick_name));
        assertEquals(View.GONE, centre.get().findViewById(R.id.btn_logout).getVisibility());

        // After logging in as demo, the nickname, account, VIP state and points all come from the
        // server's profile, and the login and logout buttons swap visibility.
        logIn("demo", "123456");
        assertEquals("演示用户", text(R.id.tv_nick_name));
        assertEquals("账号：demo", text(R.id.tv_user_name));
        assertEquals("VIP：未开通", text(R.id.tv_vip_status));
        assertEquals("积分：120", text(R.id.tv_user_fen));
        assertEquals(View.GONE, centre.get().findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, centre.get().findViewById(R.id.btn_logout).getVisibility());
    }

    @Test
    public void theUserCentreOpensCardRechargeAndPointsExchange() {
        UserActivity activity = centre.get();
        activity.findViewById(R.id.btn_card_recharge).performClick();
        assertEquals(CardRechargeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_points_exchange).performClick();
        assertEquals(PointsExchangeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggingOutForgetsTheUserAndStopsItsCloudSync() throws Exception {
        logIn("viewer", "viewer88");
        CloudSyncManager sync = CloudSyncManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits until the first sync records viewer as its user, so that the logout below has a
        // running sync to stop.
        await(() -> sync.getLastSyncUser().equals("viewer"));

        centre.get().findViewById(R.id.btn_logout).performClick();
        assertEquals("已退出登录", toastText());
        assertEquals("未登录", text(R.id.tv_nick_name));
        assertEquals(View.VISIBLE, centre.get().findViewById(R.id.btn_login).getVisibility());
        // Each login key must be removed, not just blanked.
        for (String key : new String[]{"userName", "passWord", "vip", "fen", "ckinfo", "token"}) assertFalse(key, prefs.contains(key));
        assertEquals("", sync.getLastSyncUser());
        assertFalse(sync.isSyncAvailable());
    }

    @Test
    public void loggingInRestoresTheUsersCloudHistoryAndFavourites() throws Exception {
        VodDao dao = new VodDao(RuntimeEnvironment.getApplication());
        // Type 2 starts empty, so whatever appears there after login came from the cloud.
        assertTrue(dao.queryAllAppsByType(2).isEmpty());
        logIn("demo", "123456");
        // After login, type 0 must hold exactly album 402, titled "厨房大作战", and type 2 must contain
        // 101, 301 and 201.
        await(() -> ids(dao, 0).equals(List.of("402")));
        assertTrue(ids(dao, 2).containsAll(List.of("101", "301", "201")));
        assertEquals("厨房大作战", dao.queryAllAppsByType(0).get(0).getAlbumTitle());
    }

    private static List<String> ids(VodDao dao, int type) {
        // Collects album ids in the order VodDao returns them for the given type.
        List<String> ids = new ArrayList<>();
        for (Album album : dao.queryAllAppsByType(type)) ids.add(album.getAlbumId());
        return ids;
    }

    @Test
    public void theVipPageListsTheServersGoodsAndStaysUnpaidUntilATestPays() throws Exception {
        logIn("viewer", "viewer88");
        EmpowerActivity vip = Robolectric.buildActivity(EmpowerActivity.class).setup().get();
        LinearLayout goods = vip.findViewById(R.id.ll_goods);
        // The goods list fills asynchronously with three children. The child at index 1 shows the
        // 49.90 item's name, price and description on three lines.
        await(() -> goods.getChildCount() == 3);
        assertEquals("当前账号：viewer　VIP：未开通", ((TextView) vip.findViewById(R.id.tv_vip_status)).getText().toString());
        assertEquals("VIP季卡\n¥49.90\n90天VIP会员", ((TextView) goods.getChildAt(1)).getText().toString());

        // Choosing goods shows the payment types. Type index 1 creates an order: its number is
        // captured from the info text, and a QR image is set.
        goods.getChildAt(1).performClick();
        LinearLayout types = vip.findViewById(R.id.ll_pay_types);
        assertEquals("微信支付", ((TextView) types.getChildAt(1)).getText().toString());
        types.getChildAt(1).performClick();
        String info = ((TextView) vip.findViewById(R.id.tv_pay_info)).getText().toString();
        Matcher order = Pattern.compile("微信支付 ¥49.90\n订单号：(\\d+)").matcher(info);
        assertTrue(info, order.matches());
        assertEquals("等待支付…", ((TextView) vip.findViewById(R.id.tv_pay_tip)).getText().toString());
        assertNotNull(((android.widget.ImageView) vip.findViewById(R.id.iv_pay_qr)).getDrawable());

        // Ten seconds of main-looper time pass without the page finishing while the order is
        // unpaid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(vip.isFinishing());
        // Once BillingService marks that order number paid, three more seconds are enough for the
        // page to finish, show "支付成功" and store vip as "0".
        BillingService.setPaid(order.group(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(vip.isFinishing());
        assertEquals("支付成功", toastText());
        assertEquals("0", prefs.getString("vip", ""));
    }
}

/*
 * Drives the login, card recharge and points exchange screens under Robolectric against one
 * StubServer started for the whole class. Each check reads the latest toast and the "cyrano"
 * SharedPreferences, where a successful sign-in stores the account. A listener on MyVolley's
 * request queue records every queued request in sent, so a test can show that a click was refused
 * on the device without reaching the network. The server instance is static and shared by every
 * test. Tests that change its paid, VIP or points state therefore restore that state in finally
 * blocks.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyrano.tvlauncher.application.MyVolley;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Sign-in, registration, card recharge and points exchange against the stand-in server, whose data
 * file holds the users demo/123456 (120 points) and viewer/viewer88, and whose billing answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Static so that one server, started once in startServer, answers every test in the class.
     */
    private static StubServer server;
    private final List<Request<?>> sent = new ArrayList<>();
    /**
     * Only REQUEST_QUEUED events are recorded, so each request is counted once however many later
     * events it raises.
     */
    private final RequestQueue.RequestEventListener listener = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
    };
    /**
     * The same preferences file the screens write the signed-in account into; it is fetched again
     * before each test.
     */
    private SharedPreferences prefs;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void listen() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cyrano", 0);
        // Added before each test and removed after it, so sent only holds requests from the
        // current test even though the request queue outlives the test instance.
        MyVolley.getRequestQueue().addRequestEventListener(listener);
    }

    @After
    public void stopListening() {
        MyVolley.getRequestQueue().removeRequestEventListener(listener);
    }

    /** The text of the latest Utils.showToast: its view is an icon and a label. */
    private static String toastText() {
        // Returns null rather than throwing before any toast exists, so the condition given to
        // await can keep being checked.
        if (ShadowToast.getLatestToast() == null) return null;
        ViewGroup box = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    private static void awaitToast(String text) throws InterruptedException {
        AboutActivityTest.await(() -> text.equals(toastText()));
    }

    /**
     * setup() creates, starts and resumes the screen first, so the typed values replace anything
     * it prefilled from stored credentials.
     */
    private static LoginActivity enter(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        return activity;
    }

    private static void signIn(String user, String password) throws InterruptedException {
        LoginActivity activity = enter(user, password);
        activity.findViewById(R.id.btn_login).performClick();
        // The screen finishing is the sign of success, because a successful sign-in closes the
        // login screen, as the first test shows.
        AboutActivityTest.await(activity::isFinishing);
    }

    @Test
    public void signingInStoresTheServersAccountAndAWrongPasswordShowsItsError() throws Exception {
        LoginActivity activity = enter("demo", "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        // A wrong password gives the error toast, leaves the screen open and stores no userName,
        // so a failed sign-in writes nothing.
        awaitToast("账号或密码错误");
        assertFalse(activity.isFinishing());
        assertFalse(prefs.contains("userName"));

        activity = enter("demo", "123456");
        activity.findViewById(R.id.btn_login).performClick();
        AboutActivityTest.await(activity::isFinishing);
        // The remaining checks pin every value the sign-in stores: the credentials as typed, vip
        // "0" for a non-VIP account, fen "120" from the server's data, the nickname, and a
        // 32-character ckinfo that is also copied into token.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("登录成功", toastText());
        assertEquals("demo", prefs.getString("userName", ""));
        assertEquals("123456", prefs.getString("passWord", ""));
        assertEquals("0", prefs.getString("vip", ""));
        assertEquals("120", prefs.getString("fen", ""));
        assertEquals("演示用户", prefs.getString("nickName", ""));
        assertEquals(32, prefs.getString("ckinfo", "").length());
        assertEquals(prefs.getString("ckinfo", ""), prefs.getString("token", ""));
    }

    @Test
    public void registeringSignsTheNewUserIn() throws Exception {
        // A name built from System.nanoTime() is unlikely to exist already, so the first
        // registration is not refused as a duplicate.
        String name = "u" + System.nanoTime();
        LoginActivity activity = enter(name, "pw1234");
        activity.findViewById(R.id.btn_register).performClick();
        AboutActivityTest.await(activity::isFinishing);
        assertEquals(name, prefs.getString("userName", ""));
        assertEquals("0", prefs.getString("vip", ""));

        // Registering the same name a second time must be refused with the duplicate-name toast.
        activity = enter(name, "pw1234");
        activity.findViewById(R.id.btn_register).performClick();
        awaitToast("用户名已存在");
    }

    @Test
    public void loginNeedsBothFields() {
        // Stored credentials are expected to prefill both fields when the screen is set up.
        prefs.edit().putString("userName", "alice").putString("passWord", "secret").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = activity.findViewById(R.id.et_username);
        EditText password = activity.findViewById(R.id.et_password);
        assertEquals("alice", user.getText().toString());
        assertEquals("secret", password.getText().toString());

        // A password of a single space counts as missing, so the input is trimmed before the empty
        // check.
        password.setText(" ");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", toastText());
        // An empty user name blocks registration as well, and sent staying empty shows that
        // neither refused click queued a request.
        user.setText("");
        activity.findViewById(R.id.btn_register).performClick();
        assertEquals("请输入账号", toastText());
        assertTrue(sent.isEmpty());
    }

    @Test
    public void theRechargeKeypadBuildsTheCodeAndNeedsALogin() {
        CardRechargeActivity activity = Robolectric.buildActivity(CardRechargeActivity.class).setup().get();
        TextView display = activity.findViewById(R.id.tv_card_code_display);
        View clear = activity.findViewById(R.id.iv_clear_code);
        // Traced: keys 1, 2 and 3 give "123", backspace drops the last digit to give "12", and 0
        // appends to give "120".
        for (int id : new int[]{R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_backspace, R.id.btn_key_0}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("120", display.getText().toString());
        assertEquals(View.VISIBLE, clear.getVisibility());

        // With a code typed but no account stored, the confirm is refused on the device and
        // nothing is sent.
        activity.findViewById(R.id.btn_confirm_recharge).performClick();
        assertEquals("请先登录", toastText());
        assertTrue(sent.isEmpty());

        // Clear empties the code and hides its own button. The next confirm asks for a code rather
        // than a login, so the empty-code check runs before the login check.
        clear.performClick();
        assertEquals("", display.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        activity.findViewById(R.id.btn_confirm_recharge).performClick();
        assertEquals("请输入卡密", toastText());
    }

    /**
     * Indexed by digit value, so KEYS[c - '0'] turns the characters '0' to '9' into their key ids;
     * any other character would index out of range.
     */
    private static final int[] KEYS = {R.id.btn_key_0, R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_key_4,
            R.id.btn_key_5, R.id.btn_key_6, R.id.btn_key_7, R.id.btn_key_8, R.id.btn_key_9};

    private static CardRechargeActivity recharge(String digits) {
        CardRechargeActivity activity = Robolectric.buildActivity(CardRechargeActivity.class).setup().get();
        for (char c : digits.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
        activity.findViewById(R.id.btn_confirm_recharge).performClick();
        return activity;
    }

    @Test
    public void aRechargeCardIsRefusedUntilTheUserHasPaid() throws Exception {
        signIn("viewer", "viewer88");
        // The remainder modulo 100000000 has at most eight digits, all typable on the keypad; for
        // example 1234567890123 % 100000000 = 67890123.
        String card = String.valueOf(System.nanoTime() % 100000000L);
        CardRechargeActivity activity = recharge(card);
        // While the account's billing is unpaid the card is refused and the screen stays open.
        awaitToast("卡密无效或未支付");
        assertFalse(activity.isFinishing());

        // Once the server marks viewer as paid, the same card succeeds and closes the screen. Its
        // toast starts with the success text and is followed by the expiry.
        server.setPaid("viewer", true);
        try {
            activity = recharge(card);
            AboutActivityTest.await(activity::isFinishing);
            assertTrue(toastText(), toastText().startsWith("充值成功，VIP有效期至"));
        } finally {
            // Both paid and VIP are reset so that later tests on the shared server see viewer
            // unpaid and without VIP.
            server.setPaid("viewer", false);
            server.setVip("viewer", 0);
        }
    }

    @Test
    public void thePointsPageListsTheServersOptionsAndExchangeIsRefusedUntilPaid() throws Exception {
        signIn("demo", "123456");
        PointsExchangeActivity activity = Robolectric.buildActivity(PointsExchangeActivity.class).setup().get();
        LinearLayout buttons = activity.findViewById(R.id.ll_points_buttons);
        // The page builds one button per exchange option sent by the server, so three children
        // means the options have arrived.
        AboutActivityTest.await(() -> buttons.getChildCount() == 3);
        assertEquals("当前积分：120", ((TextView) activity.findViewById(R.id.tv_current_points)).getText().toString());
        assertEquals("积分兑换VIP时长", ((TextView) activity.findViewById(R.id.tv_points_tip)).getText().toString());

        // The second option costs more than the 120 points held, so it is refused on the device
        // and the request count stays at its earlier value.
        int before = sent.size();
        buttons.getChildAt(1).performClick();
        assertEquals("积分不足", toastText());
        assertEquals(before, sent.size());

        // The first option is affordable and goes to the server, which refuses it while unpaid, so
        // the stored fen stays at "120".
        buttons.getChildAt(0).performClick();
        awaitToast("积分兑换未开通");
        assertEquals("120", prefs.getString("fen", ""));

        server.setPaid("demo", true);
        try {
            buttons.getChildAt(0).performClick();
            awaitToast("兑换成功");
            // After payment the exchange spends 100 points: 120 − 100 = 20, written both to fen
            // and to the points label.
            assertEquals("20", prefs.getString("fen", ""));
            assertEquals("当前积分：20", ((TextView) activity.findViewById(R.id.tv_current_points)).getText().toString());
        } finally {
            // Points, VIP and payment are all restored so the next sign-in as demo again sees 120
            // points.
            server.setPaid("demo", false);
            server.setFen("demo", 120);
            server.setVip("demo", 0);
        }
    }
}

package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.cyrano.tvlauncher.application.MyVolley;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The account screens' own checks, made before anything is sent to the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final List<Request<?>> sent = new ArrayList<>();
    private final RequestQueue.RequestEventListener listener = (request, event) -> {
        if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) sent.add(request);
    };

    @Before
    public void listen() {
        MyVolley.getRequestQueue().addRequestEventListener(listener);
    }

    @After
    public void stopListening() {
        MyVolley.getRequestQueue().removeRequestEventListener(listener);
    }

    /** The text of the latest Utils.showToast: its view is an icon and a label. */
    static String toastText() {
        ViewGroup box = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) box.getChildAt(1)).getText().toString();
    }

    @Test
    public void loginPrefillsTheSavedAccountAndNeedsBothFields() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("cyrano", 0).edit().putString("userName", "alice").putString("passWord", "secret").commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText user = activity.findViewById(R.id.et_username);
        EditText password = activity.findViewById(R.id.et_password);
        assertEquals("alice", user.getText().toString());
        assertEquals("secret", password.getText().toString());

        password.setText(" ");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入密码", toastText());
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
        for (int id : new int[]{R.id.btn_key_1, R.id.btn_key_2, R.id.btn_key_3, R.id.btn_backspace, R.id.btn_key_0}) {
            activity.findViewById(id).performClick();
        }
        assertEquals("120", display.getText().toString());
        assertEquals(View.VISIBLE, clear.getVisibility());

        activity.findViewById(R.id.btn_confirm_recharge).performClick();
        assertEquals("请先登录", toastText());
        assertTrue(sent.isEmpty());

        clear.performClick();
        assertEquals("", display.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        activity.findViewById(R.id.btn_confirm_recharge).performClick();
        assertEquals("请输入卡密", toastText());
    }
}

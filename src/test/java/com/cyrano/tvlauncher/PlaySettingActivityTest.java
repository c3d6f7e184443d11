/*
 * Changes each play setting through PlaySettingActivity's rows and option lists, then checks the
 * effect through the classes that read it: DanmuSettingsManager, VodPlayerFactory, IjkVodPlayer,
 * WebViewFactory, VodDetailsActivity and the LocalProxyServer singleton. Toggle rows are clicked
 * directly, while list rows go through choose, which opens a row's list and picks an entry by
 * position. The stored settings and the proxy singleton persist across calls within a test, so the
 * order of the clicks inside each test matters.
 */
package com.cyrano.tvlauncher;

import static com.cyrano.tvlauncher.AboutActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrano.tvlauncher.server.LocalProxyServer;
import com.cyrano.tvlauncher.utils.DanmuSettingsManager;
import com.cyrano.tvlauncher.vod.VodDetailsActivity;
import com.cyrano.tvlauncher.vod.player.ExoVodPlayer;
import com.cyrano.tvlauncher.vod.player.IjkVodPlayer;
import com.cyrano.tvlauncher.vod.player.VodPlayerFactory;
import com.cyrano.tvlauncher.webview.WebViewFactory;
import com.cyrano.tvlauncher.webview.X5WebViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each play setting, read back where the danmaku, the players, the proxy and the web view read it. */
@RunWith(RobolectricTestRunner.class)
public class PlaySettingActivityTest {

    /**
     * Builds the activity and runs it through its full start-up lifecycle, so that every row can
     * be clicked.
     */
    private static PlaySettingActivity open() {
        return Robolectric.buildActivity(PlaySettingActivity.class).setup().get();
    }

    /** Opens the row's option list and picks the option at the position. */
    private static void choose(PlaySettingActivity activity, int row, int position) {
        activity.findViewById(row).performClick();
        // lv_list is looked up on the activity itself after the click, so the row's list opens
        // inside the activity's own view tree. The chosen position is also passed as the item id.
        ListView list = activity.findViewById(R.id.lv_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void theDanmuChoicesAreWhatTheDanmuSettingsRead() {
        PlaySettingActivity activity = open();
        DanmuSettingsManager danmu = new DanmuSettingsManager(activity);
        // Enable and white are toggles: one click each leaves enable off and white on.
        activity.findViewById(R.id.play_setting_content_danmu_enable).performClick();
        activity.findViewById(R.id.play_setting_content_danmu_white).performClick();
        // The list positions trace to these stored values: alpha position 2 reads back 60 and
        // shows "60%", speed position 4 reads 4, size position 3 reads 1.2, and line position 0
        // reads 1.
        choose(activity, R.id.play_setting_content_danmu_alpha, 2);
        choose(activity, R.id.play_setting_content_danmu_speed, 4);
        choose(activity, R.id.play_setting_content_danmu_size, 3);
        choose(activity, R.id.play_setting_content_danmu_line, 0);

        assertFalse(danmu.isEnabled());
        assertTrue(danmu.isWhiteEnabled());
        assertEquals(60, danmu.getAlpha());
        assertEquals("60%", ((TextView) activity.findViewById(R.id.play_setting_content_danmu_alpha_text)).getText().toString());
        assertEquals(4, danmu.getSpeed());
        assertEquals(1.2f, danmu.getSize(), 0.001f);
        assertEquals(1, danmu.getLine());
    }

    @Test
    public void theKernelRenderModeAndSmallWindowAreWhatThePlayersUse() {
        PlaySettingActivity activity = open();
        // Kernel option 1 makes the factory return an ExoVodPlayer.
        choose(activity, R.id.play_setting_content_core, 1);
        assertTrue(VodPlayerFactory.createPlayer(activity) instanceof ExoVodPlayer);

        // Rendering starts as SurfaceView. One click on its row makes IjkVodPlayer put a
        // TextureView as the first child of its view.
        assertEquals("SurfaceView", ((TextView) activity.findViewById(R.id.play_setting_content_render_text)).getText().toString());
        activity.findViewById(R.id.play_setting_content_render).performClick();
        assertTrue(((ViewGroup) new IjkVodPlayer(activity).getView()).getChildAt(0) instanceof TextureView);

        // A single click on the web view kernel row makes WebViewFactory build an
        // X5WebViewWrapper.
        activity.findViewById(R.id.play_setting_content_webview_kernel).performClick();
        assertTrue(WebViewFactory.create(activity) instanceof X5WebViewWrapper);

        activity.findViewById(R.id.play_setting_content_detail_small_window).performClick();
        // Any VODID extra is enough to build the details screen. The check reads only its
        // small-window flag, which the one click above has turned off.
        Intent detail = new Intent(activity, VodDetailsActivity.class).putExtra("VODID", "999");
        assertFalse(Robolectric.buildActivity(VodDetailsActivity.class, detail).setup().get().isSmallWindowEnabled());
    }

    @Test
    public void theProxySelfTestReportsOnTheRunningProxy() throws Exception {
        PlaySettingActivity activity = open();
        // The proxy is already running once the screen is open.
        assertTrue(LocalProxyServer.getInstance().isRunning());
        // Proxy option 3 runs the self test. Its report dialog appears asynchronously, so the test
        // polls for it, and the report must show 16 passes and 0 failures.
        choose(activity, R.id.play_setting_content_proxy, 3);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog report = ShadowDialog.getLatestDialog();
        String text = ((TextView) report.findViewById(R.id.tv_dialog_message)).getText().toString();
        assertTrue(text, text.contains("通过: 16\n失败: 0\n"));
    }

    @Test
    public void aDisabledProxyDoesNotStart() {
        PlaySettingActivity activity = open();
        // Option 2 disables the proxy, so a stop followed by a fresh start leaves it stopped.
        // Choosing option 0 afterwards lets start bring it up again.
        choose(activity, R.id.play_setting_content_proxy, 2);
        LocalProxyServer.getInstance().stop();
        LocalProxyServer.getInstance().start(activity);
        assertFalse(LocalProxyServer.getInstance().isRunning());

        choose(activity, R.id.play_setting_content_proxy, 0);
        LocalProxyServer.getInstance().start(activity);
        assertTrue(LocalProxyServer.getInstance().isRunning());
    }
}

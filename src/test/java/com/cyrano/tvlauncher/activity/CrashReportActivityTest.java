/*
 * Opens CrashReportActivity with a report in its intent extras and finds its views by their
 * displayed text, walking the window's view tree. The tests cover copying the report to the
 * clipboard and Back being ignored until the exit button is pressed. They also cover an uncaught
 * exception starting this screen with a stack trace, and the sent variant, which hides copying and
 * finishes itself after 15 seconds of looper time.
 */
package com.cyrano.tvlauncher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every test runs on a 960x540 dp landscape screen at tvdpi density.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class CrashReportActivityTest {

    /**
     * report_sent chooses between the variant with a copy button (false) and the already-sent
     * variant (true).
     */
    private static CrashReportActivity open(boolean sent) {
        Intent intent = new Intent().putExtra("crash_report", "java.lang.IllegalStateException: boom")
                .putExtra("report_sent", sent);
        return Robolectric.buildActivity(CrashReportActivity.class, intent).setup().get();
    }

    private static void collect(View v, List<TextView> out) {
        // Depth-first walk that keeps only TextViews currently shown, so hidden views are skipped.
        // Buttons count because Button extends TextView.
        if (v instanceof TextView && v.isShown()) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static TextView find(CrashReportActivity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        // Returns the first shown view whose text matches exactly, or null if none does.
        for (TextView v : views) if (text.contentEquals(v.getText())) return v;
        return null;
    }

    @Test
    public void showsTheReportAndCopiesIt() {
        CrashReportActivity activity = open(false);
        assertTrue(find(activity, "java.lang.IllegalStateException: boom") != null);
        assertTrue(find(activity, "请将以下信息截图发送给开发者") != null);

        Button copy = (Button) find(activity, "复制信息");
        copy.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("java.lang.IllegalStateException: boom", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Back is swallowed: only the exit button leaves.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        find(activity, "退出应用").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUncaughtExceptionOpensTheReportWithItsStackTrace() throws Exception {
        // The exception is left uncaught on a worker thread, so the default uncaught-exception
        // handler deals with it. join waits until that has run.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        });
        worker.start();
        worker.join();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), started.getComponent().getClassName());
        String report = started.getStringExtra("crash_report");
        assertTrue(report, report.startsWith("java.lang.IllegalStateException: boom in worker"));
        // The report holds the full stack trace, which names this test class, where the throwing
        // lambda lives.
        assertTrue(report, report.contains("CrashReportActivityTest"));
    }

    @Test
    public void aSentReportHasNoCopyButtonAndTheScreenLeavesAfter15Seconds() {
        CrashReportActivity activity = open(true);
        assertTrue(find(activity, "崩溃报告已自动发送给开发者，无需其他操作") != null);
        // In the sent variant the copy button is not shown at all.
        assertEquals(null, find(activity, "复制信息"));
        // Advancing exactly 15 seconds of main-looper time is enough for the timed finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Shows a crash report on a TV screen and then ends the app's own process. onCreate reads the
 * report text and a flag saying whether the report was already sent from the launching intent,
 * builds the whole view tree in code through createUI, and schedules exitApp after 15 seconds. The
 * flag picks the hint's text and colour and decides whether a copy button appears next to the exit
 * button. Focus is placed on a button so a remote's D-pad works at once, and exitApp is reached
 * both from the timer and from the exit button.
 */
package com.cyrano.tvlauncher.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.tvlauncher.R;

/**
 * Builds its layout entirely in code, with sizes taken from dimension resources, and keeps no
 * state in fields.
 */
public class CrashReportActivity extends Activity {

    /**
     * Colours are ARGB ints, with alpha in the top byte: the card at 0xF2 is nearly opaque, and
     * the stroke at 0x24 is a faint white line.
     */
    private static final int COLOR_BG_START = 0xFF0A0A0A;
    private static final int COLOR_BG_END = 0xFF1A1A2E;
    private static final int COLOR_CARD = 0xF21C1C32;
    private static final int COLOR_CARD_STROKE = 0x24FFFFFF;
    private static final int COLOR_TEXT_MAIN = 0xFFF2F4F8;
    private static final int COLOR_TEXT_SUB = 0xFF9AA3B8;
    private static final int COLOR_TEXT_STACK = 0xFFB0B8C8;
    private static final int COLOR_INFO_BG = 0xFF0D0D18;
    private static final int COLOR_ICON_ORANGE = 0xFFFF8A50;
    private static final int COLOR_GREEN = 0xFF4CAF50;
    private static final int COLOR_YELLOW = 0xFFFFD166;
    private static final int COLOR_ORANGE_START = 0xFFFF9D4D;
    private static final int COLOR_ORANGE_END = 0xFFFF6B3D;
    private static final int COLOR_BTN_SUB = 0xFF2A2A40;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this extra, the screen shows a fixed message saying the crash details could not
        // be obtained, so the text view never gets null.
        String crashReport = getIntent().getStringExtra("crash_report");
        if (crashReport == null) crashReport = "无法获取崩溃信息";
        // The flag defaults to false, so a launch without it asks the user for a screenshot and
        // offers the copy button.
        boolean reportSent = getIntent().getBooleanExtra("report_sent", false);
        createUI(crashReport, reportSent);
        // The screen says the app exits by itself after 15 seconds.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the exit button has already called finish(), isFinishing() is true and the
                // timer does nothing, so exitApp does not run a second time.
                if (!isFinishing()) exitApp();
            }
        }, 15000);
    }

    private void createUI(final String crashReport, boolean reportSent) {
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackground(buildGradientBackground());

        LinearLayout contentContainer = new LinearLayout(this);
        // The card has a fixed size and is centred in the full-screen root; every child below is
        // sized to fit inside it.
        FrameLayout.LayoutParams containerPs = new FrameLayout.LayoutParams(toPixels(R.dimen.sm_1200), toPixels(R.dimen.sm_800));
        containerPs.gravity = Gravity.CENTER;
        contentContainer.setLayoutParams(containerPs);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setPadding(toPixels(R.dimen.sm_40), toPixels(R.dimen.sm_32), toPixels(R.dimen.sm_40), toPixels(R.dimen.sm_32));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(COLOR_CARD);
        cardBg.setCornerRadius(toPixels(R.dimen.sm_24));
        cardBg.setStroke(1, COLOR_CARD_STROKE);
        contentContainer.setBackground(cardBg);
        root.addView(contentContainer);

        setContentView(root);

        LinearLayout headerLine = new LinearLayout(this);
        headerLine.setOrientation(LinearLayout.HORIZONTAL);
        headerLine.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerPs = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // In a vertical LinearLayout this gravity centres the icon-and-title row horizontally
        // within the card.
        headerPs.gravity = Gravity.CENTER_HORIZONTAL;
        headerLine.setLayoutParams(headerPs);
        contentContainer.addView(headerLine);

        View warningIcon = new WarningIconView(this);
        LinearLayout.LayoutParams iconPs = new LinearLayout.LayoutParams(
                toPixels(R.dimen.sm_56), toPixels(R.dimen.sm_56));
        iconPs.rightMargin = toPixels(R.dimen.sm_16);
        warningIcon.setLayoutParams(iconPs);
        headerLine.addView(warningIcon);

        TextView title = new TextView(this);
        title.setText("程序出现异常");
        title.setTextColor(COLOR_TEXT_MAIN);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(R.dimen.sm_40));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        headerLine.addView(title);

        TextView hint = new TextView(this);
        // The sent case shows a green notice that nothing more is needed; otherwise a yellow line
        // asks the user to send a screenshot.
        if (reportSent) {
            hint.setText("崩溃报告已自动发送给开发者，无需其他操作");
            hint.setTextColor(COLOR_GREEN);
        } else {
            hint.setText("请将以下信息截图发送给开发者");
            hint.setTextColor(COLOR_YELLOW);
        }
        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        ps.gravity = Gravity.CENTER_HORIZONTAL;
        ps.topMargin = toPixels(R.dimen.sm_20);
        hint.setLayoutParams(ps);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(R.dimen.sm_24));
        hint.setGravity(Gravity.CENTER);
        contentContainer.addView(hint);

        ScrollView scrollView = new ScrollView(this);
        // A height of 0 with weight 1 gives the scroll view all the card height left over after
        // the header, hint, exit notice and buttons. Long traces then scroll instead of pushing
        // the buttons out of the card.
        LinearLayout.LayoutParams scrollPs = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollPs.topMargin = toPixels(R.dimen.sm_24);
        scrollView.setLayoutParams(scrollPs);
        GradientDrawable infoBg = new GradientDrawable();
        infoBg.setColor(COLOR_INFO_BG);
        infoBg.setCornerRadius(toPixels(R.dimen.sm_12));
        scrollView.setBackground(infoBg);
        scrollView.setPadding(toPixels(R.dimen.sm_20), toPixels(R.dimen.sm_16),
                toPixels(R.dimen.sm_20), toPixels(R.dimen.sm_16));
        contentContainer.addView(scrollView);

        TextView stackTrace = new TextView(this);
        stackTrace.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        stackTrace.setText(crashReport);
        stackTrace.setTextColor(COLOR_TEXT_STACK);
        stackTrace.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(R.dimen.sm_18));
        stackTrace.setTypeface(Typeface.MONOSPACE);
        stackTrace.setLineSpacing(toPixels(R.dimen.sm_6), 1.0f);
        // Selectable text lets the user mark part of the trace, not just copy all of it with the
        // button.
        stackTrace.setTextIsSelectable(true);
        scrollView.addView(stackTrace);

        TextView autoExitInfo = new TextView(this);
        autoExitInfo.setText("应用将在15秒后自动退出");
        autoExitInfo.setTextColor(COLOR_TEXT_SUB);
        autoExitInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(R.dimen.sm_18));
        LinearLayout.LayoutParams infoPs = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        infoPs.gravity = Gravity.CENTER_HORIZONTAL;
        infoPs.topMargin = toPixels(R.dimen.sm_16);
        autoExitInfo.setLayoutParams(infoPs);
        contentContainer.addView(autoExitInfo);

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams btnRowPs = new LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        btnRowPs.topMargin = toPixels(R.dimen.sm_24);
        buttonRow.setLayoutParams(btnRowPs);
        contentContainer.addView(buttonRow);

        android.widget.Button exitBtn = createPillButton("退出应用", true, new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                exitApp();
            }
        });

        // With the report already sent, only the exit button is shown, and it takes focus so the
        // remote's OK key exits.
        if (reportSent) {
            buttonRow.addView(exitBtn);
            exitBtn.requestFocus();
        } else {
            android.widget.Button copyBtn = createPillButton("复制信息", false, new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    copyToClipboard(crashReport);
                }
            });
            buttonRow.addView(copyBtn);

            android.view.View spacer = new android.view.View(this);
            // A 1-px-high view of width sm_24 serves only as the gap between the two buttons.
            spacer.setLayoutParams(new LinearLayout.LayoutParams(toPixels(R.dimen.sm_24), 1));
            buttonRow.addView(spacer);

            buttonRow.addView(exitBtn);
            // When the report was not sent, copying is the default action, because the copy button
            // gets first focus.
            copyBtn.requestFocus();
        }
    }

    /**
     * Any exception from getting the clipboard service or setting the clip is caught and shown as
     * a failure toast, so the report screen itself does not crash.
     */
    private void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("崩溃信息", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a fixed-size rounded button. Primary buttons get a diagonal orange gradient with
     * white text; secondary ones get a flat dark fill with a thin stroke. The listener passed in
     * handles clicks, and an internal listener handles the focus styling.
     */
    private Button createPillButton(String label, final boolean primary, android.view.View.OnClickListener clickListener) {
        Button btn = new Button(this);
        LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(
                toPixels(R.dimen.sm_240), toPixels(R.dimen.sm_64));
        btn.setLayoutParams(ps);
        btn.setText(label);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(R.dimen.sm_24));
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setAllCaps(false);
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setFocusableInTouchMode(true);
        btn.setOnClickListener(clickListener);
        // Zeroing the minimum sizes and padding stops the Button theme defaults from overriding
        // the fixed sm_240 by sm_64 size or moving the label off centre.
        btn.setMinWidth(0);
        btn.setMinimumWidth(0);
        btn.setMinHeight(0);
        btn.setMinimumHeight(0);
        btn.setPadding(0, 0, 0, 0);

        // normalBg is final so the focus listener can restore this exact drawable when focus
        // leaves.
        final GradientDrawable normalBg = new GradientDrawable();
        normalBg.setCornerRadius(toPixels(R.dimen.sm_32));
        if (primary) {
            normalBg.setColors(new int[]{COLOR_ORANGE_START, COLOR_ORANGE_END});
            normalBg.setOrientation(GradientDrawable.Orientation.TL_BR);
            btn.setTextColor(0xFFFFFFFF);
        } else {
            normalBg.setColor(COLOR_BTN_SUB);
            normalBg.setStroke(1, COLOR_CARD_STROKE);
            btn.setTextColor(COLOR_TEXT_MAIN);
        }
        btn.setBackground(normalBg);

        final boolean isPrimary = primary;
        // Focused buttons are enlarged; the secondary one also switches to a white background
        btn.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                // Scaling uses the view's default pivot at its centre, so the button grows evenly
                // in every direction. A primary button keeps its gradient and only grows.
                if (hasFocus) {
                    v.setScaleX(1.08f);
                    v.setScaleY(1.08f);
                    if (!isPrimary) {
                        GradientDrawable focusBg = new GradientDrawable();
                        focusBg.setCornerRadius(toPixels(R.dimen.sm_32));
                        focusBg.setColor(0xFFFFFFFF);
                        v.setBackground(focusBg);
                        ((Button) v).setTextColor(0xFF1A1A2E);
                    }
                } else {
                    v.setScaleX(1.0f);
                    v.setScaleY(1.0f);
                    // On blur both kinds get normalBg and their normal text colour back; for a
                    // primary button this just reapplies what it already had.
                    v.setBackground(normalBg);
                    ((Button) v).setTextColor(isPrimary ? 0xFFFFFFFF : COLOR_TEXT_MAIN);
                }
            }
        });
        return btn;
    }

    /**
     * finish() only asks for the activity to close. The process itself is ended by killProcess,
     * posted 500 ms later on the main thread. Before that, killBackgroundProcesses is called with
     * this app's own package name.
     */
    private void exitApp() {
        finish();
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // getSystemService may return null, so the kill request is skipped in that case.
        if (am != null) {
            am.killBackgroundProcesses(getPackageName());
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed so the report screen cannot be dismissed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // Every key other than back gets the default Activity handling, so D-pad navigation and OK
        // still reach the buttons.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Draws a diagonal gradient from near-black at the top left to a dark blue at the bottom right
     * behind the card.
     */
    private GradientDrawable buildGradientBackground() {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{COLOR_BG_START, COLOR_BG_END});
        return background;
    }

    /**
     * getDimension returns the resource already scaled to pixels as a float, and the int cast
     * truncates it: 24.75 becomes 24.
     */
    private int toPixels(int dimenRes) {
        return (int) getResources().getDimension(dimenRes);
    }

    /**
     * Draws a warning mark sized to the view: an orange filled circle with a white vertical bar
     * and a white dot beneath it, together forming an exclamation mark.
     */
    private static class WarningIconView extends android.view.View {
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint;
        private final Paint dotPaint;

        WarningIconView(Context context) {
            super(context);
            circlePaint.setColor(COLOR_ICON_ORANGE);
            circlePaint.setStyle(Paint.Style.FILL);
            linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(0xFFFFFFFF);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dotPaint.setColor(0xFFFFFFFF);
            dotPaint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = getWidth();
            int height = getHeight();
            float cx = width / 2f;
            float cy = height / 2f;
            // The radius comes from the shorter side, so the circle fits even if the view is not
            // square.
            float radius = Math.min(width, height) / 2f;
            // The stroke is 16% of the radius but never under 3 px. For a 56-px view, radius 28
            // gives 4.48 px.
            linePaint.setStrokeWidth(Math.max(3f, radius * 0.16f));
            canvas.drawCircle(cx, cy, radius, circlePaint);
            // The bar runs from 0.52r above the centre to 0.10r below it, and the dot of radius
            // 0.10r sits 0.42r below the centre. With r = 28 the bar spans cy-14.56 to cy+2.8 and
            // the dot is centred at cy+11.76. The round cap adds half the stroke to the bar's end,
            // which still leaves a visible gap above the dot.
            float barTop = cy - radius * 0.52f;
            float barBottom = cy + radius * 0.10f;
            canvas.drawLine(cx, barTop, cx, barBottom, linePaint);
            canvas.drawCircle(cx, cy + radius * 0.42f, radius * 0.10f, dotPaint);
        }
    }
}

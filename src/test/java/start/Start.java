package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the app under Robolectric, which is its host here, the way Android does: the manifest's
 * Application, then its MAIN/LAUNCHER activity, or instead what the am-style command line names.
 * Then it delivers the key presses one at a time and writes a picture and the texts of the top
 * window, and the text of the latest toast. The stand-in server (stubs/server) starts first, before the Application asks it for its
 * settings, and runs to the end. Not run by the test command; the README gives the command that runs it.
 *
 * System properties: start.out (folder), start.prefs ("key=value,..." stored in the app's "cyrano"
 * preferences before the start; whole numbers as ints), start.am ("start -n CLASS --es k v --ei k n",
 * "broadcast -a ACTION ..." or "startservice -a ACTION ..."), start.keys (comma-separated: DPAD_UP,
 * DPAD_CENTER or OK, BACK, MENU, 0-9...), start.then (a command as start.am's, run after the keys),
 * start.settle (milliseconds to let the looper and network replies run after each step).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-tvdpi")
public class Start {

    private static final java.util.Set<String> SERVER_OWNED = new java.util.HashSet<>(java.util.Arrays.asList(
            "userName", "passWord", "vip", "live", "fen", "ckinfo", "token", "userId"));

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("start.out", "target/start"));
        android.content.SharedPreferences.Editor prefs = app.getSharedPreferences("cyrano", 0).edit();
        for (String pref : System.getProperty("start.prefs", "").split(",")) {
            String[] kv = pref.split("=", 2);
            // The account and what it is entitled to (VIP, live, points) are the server's: a sign-in sets them.
            if (kv.length < 2 || SERVER_OWNED.contains(kv[0].trim())) continue;
            if (kv[1].matches("-?\\d+")) prefs.putInt(kv[0].trim(), Integer.parseInt(kv[1])); else prefs.putString(kv[0].trim(), kv[1]);
        }
        prefs.commit();
        List<String> am = split(System.getProperty("start.am", ""));
        if (am.isEmpty()) {
            launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        } else {
            am(am);
        }
        settle();
        for (String key : System.getProperty("start.keys", "").split(",")) {
            if (key.trim().isEmpty()) continue;
            String name = key.trim().toUpperCase();
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + (name.equals("OK") ? "DPAD_CENTER" : name));
            View root = topWindow();
            if (root == null) break;
            press(root, code);
            settle();
        }
        List<String> then = split(System.getProperty("start.then", ""));
        if (!then.isEmpty()) {
            am(then);
            settle();
        }
        write(out);
    }

    /** Runs one am-style command: start an activity, send a broadcast, or start a service and deliver its intent. */
    @SuppressWarnings("unchecked")
    private void am(List<String> am) throws Exception {
        Intent intent = intentFrom(am);
        if (am.get(0).equals("broadcast")) {
            app.sendBroadcast(intent);
        } else if (am.get(0).equals("startservice")) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
        } else {
            launch(intent);
        }
    }

    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
        return words;
    }

    private Intent intentFrom(List<String> am) {
        Intent intent = new Intent();
        for (int i = 1; i < am.size(); i++) {
            String w = am.get(i);
            if (w.equals("-n")) {
                String c = am.get(++i);
                String cls = c.contains("/") ? c.substring(c.indexOf('/') + 1) : c;
                if (cls.startsWith(".")) cls = app.getPackageName() + cls;
                intent.setComponent(new ComponentName(app.getPackageName(), cls));
            } else if (w.equals("-a")) {
                intent.setAction(am.get(++i));
            } else if (w.equals("-d")) {
                intent.setData(Uri.parse(am.get(++i)));
            } else if (w.equals("--es")) {
                intent.putExtra(am.get(++i), am.get(++i));
            } else if (w.equals("--ei")) {
                intent.putExtra(am.get(++i), Integer.parseInt(am.get(++i)));
            } else if (w.equals("--ez")) {
                intent.putExtra(am.get(++i), Boolean.parseBoolean(am.get(++i)));
            }
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) throw new IllegalStateException("no activity for " + intent);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // SINGLE_TOP hands the intent to the instance on top, or with CLEAR_TOP to the one lower down once those above it finish.
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        for (int i = stack.size() - 1; (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && i >= 0; i--) {
            if (stack.get(i).get().getClass() != cls) {
                if (clearTop) continue;
                break;
            }
            boolean top = i == stack.size() - 1;
            if (top) stack.get(i).pause();
            while (stack.size() > i + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
            stack.get(i).newIntent(intent);
            (top ? stack.get(i) : stack.get(i).restart()).resume();
            return;
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) previous.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null) previous.stop();
    }

    /** Lets the main looper, its delayed work and replies from other threads run, following activity starts and finishes. */
    private void settle() throws Exception {
        long settle = Long.getLong("start.settle", 2000);
        for (long t = 0; t < settle; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) launch(next);
            while (!stack.isEmpty() && stack.get(stack.size() - 1).get().isFinishing()) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static View topWindow() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(instance);
        for (int i = roots.size() - 1; i >= 0; i--) {
            if (roots.get(i).getVisibility() == View.VISIBLE) return roots.get(i);
        }
        return null;
    }

    /** Leaves touch mode, as a D-pad device's window is, so that views take focus; also for the tests. */
    public static void leaveTouchMode(View root) throws Exception {
        java.lang.reflect.Method ensure = root.getParent().getClass().getDeclaredMethod("ensureTouchMode", boolean.class);
        ensure.setAccessible(true);
        ensure.invoke(root.getParent(), false);
    }

    /**
     * Does the window's part of a key press, as a device's view root does: the first D-pad press in
     * touch mode only leaves it (a view takes focus); an arrow that no view handles moves focus.
     */
    private static void press(View root, int code) throws Exception {
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (root.isInTouchMode() && (direction != 0 || code == KeyEvent.KEYCODE_DPAD_CENTER)) {
            leaveTouchMode(root);
            if (root.findFocus() == null) root.restoreDefaultFocus();
            return;
        }
        boolean handled = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        View focused = root.findFocus();
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void write(File out) throws Exception {
        out.mkdirs();
        View root = topWindow();
        try (PrintWriter text = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
            text.println(stack.isEmpty() ? "(no activity)" : stack.get(stack.size() - 1).get().getClass().getName());
            Toast toast = ShadowToast.getLatestToast();
            if (toast != null) {
                text.println("toast: " + (toast.getView() != null ? toastText(toast.getView()) : ShadowToast.getTextOfLatestToast()));
            }
            if (root == null) return;
            texts(root, text);
        }
        if (root.getWidth() == 0) {
            android.util.DisplayMetrics dm = app.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    /** The texts of a toast's own view, which is not attached to a window. */
    private static String toastText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(toastText(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static void texts(View v, PrintWriter out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

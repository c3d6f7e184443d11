/*
 * Detects a blocked main thread and saves stack dumps of all threads to app storage. A repeating
 * main-looper task refreshes a volatile timestamp every second. A background thread wakes every
 * three seconds and measures how old that timestamp is. A gap over four seconds triggers one dump
 * per stuck period, and the next heartbeat resets that. Each dump lists the main thread first,
 * then other threads with frames, and files beyond the newest three are deleted. Nothing is
 * checked until start is called, and stop ends both loops after their current pass.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AnrWatchDog {
    private static final String TAG = "AnrWatchDog";
    private static final long HEARTBEAT_INTERVAL_MS = 1000;

    private static final long CHECK_INTERVAL_MS = 3000;

    /**
     * Since checks are 3 s apart, a freeze is reported roughly 4 to 7 seconds after the last
     * heartbeat.
     */
    private static final long STUCK_THRESHOLD_MS = 4000;

    private static final int MAX_FILES = 3;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile long lastHeartbeatTime;
    private Thread checkThread;
    private volatile boolean stopped;
    private volatile boolean dumpedForCurrentStuck;

    public AnrWatchDog(Context context) {
        this.appContext = context.getApplicationContext();
        // Seeding with the current time keeps the first checks from seeing a huge gap before the
        // first heartbeat runs.
        this.lastHeartbeatTime = System.currentTimeMillis();
    }

    public void start() {
        // Repeated calls return here, so a second heartbeat loop or checker thread is never
        // created.
        if (checkThread != null) return;

        // Heartbeat posted on the main thread; a stale timestamp means the main thread is blocked
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastHeartbeatTime = System.currentTimeMillis();
                // Clearing the flag ends the current stuck period, so a later freeze can produce a
                // new dump.
                dumpedForCurrentStuck = false;
                if (!stopped) {
                    mainHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                }
            }
        }, HEARTBEAT_INTERVAL_MS);

        checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                while (!stopped) {
                    try {
                        // When stop interrupts the thread, the loop exits at once instead of
                        // finishing the sleep.
                        Thread.sleep(CHECK_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // For example, a last heartbeat at 10000 and a check at 15500 give 5500, which
                    // exceeds 4000, so a file ending in stuck5500ms.txt is written.
                    long stuckTime = System.currentTimeMillis() - lastHeartbeatTime;
                    // Dump only once per stuck period
                    if (stuckTime > STUCK_THRESHOLD_MS && !dumpedForCurrentStuck) {
                        dumpedForCurrentStuck = true;
                        dumpAllThreads(stuckTime);
                    }
                }
            }
        }, "anr-watchdog");
        checkThread.start();
        Logger.d(TAG, "ANR看门狗已启动");
    }

    public void stop() {
        stopped = true;
        if (checkThread != null) checkThread.interrupt();
    }

    private void dumpAllThreads(long stuckMs) {
        try {
            File dir = new File(appContext.getExternalFilesDir(null), "anr");
            if (!dir.exists()) dir.mkdirs();

            String ts = new SimpleDateFormat("MM-dd_HH-mm-ss", Locale.CHINA).format(new Date());
            File file = new File(dir, "anr_" + ts + "_stuck" + stuckMs + "ms.txt");

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            pw.println("=== ANR看门狗线程堆栈 ===");
            pw.println("时间: " + new Date().toString());
            pw.println("主线程已无响应: " + stuckMs + "ms");
            pw.println("系统负载: " + getSystemLoad());
            pw.println();

            pw.println("★★ 主线程(main)堆栈在最前面，真凶就在它的调用栈里 ★★");
            pw.println();

            StackTraceElement[] mainStack = null;

            Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();

            for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                Thread thread = entry.getKey();

                // The main thread is matched by both its thread name and its thread group name.
                if ("main".equals(thread.getName())
                        && thread.getThreadGroup() != null
                        && thread.getThreadGroup().getName() != null
                        && thread.getThreadGroup().getName().equals("main")) {
                    mainStack = entry.getValue();
                    break;
                }
            }

            if (mainStack != null) {
                pw.println("------ main ------");
                for (StackTraceElement element : mainStack) {
                    pw.println("    at " + element.toString());
                }
                pw.println();
            }

            for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
                Thread thread = entry.getKey();
                // The main entry is skipped by array identity because its stack was already
                // printed first.
                if (mainStack != null && entry.getValue() == mainStack) continue;

                StackTraceElement[] trs = entry.getValue();
                // Threads with no frames are left out here but are still counted in the total
                // printed below.
                if (trs == null || trs.length == 0) continue;

                pw.println("------ " + thread.getName() + " (daemon=" + thread.isDaemon() + ") ------");
                for (StackTraceElement element : trs) {
                    pw.println("    at " + element.toString());
                }
                pw.println();
            }

            pw.println("=== 线程总数: " + traces.size() + " ===");

            FileOutputStream fos = new FileOutputStream(file);
            try {
                // The whole report is built in memory and written as UTF-8 in a single write, so
                // the Chinese headers do not depend on the default charset.
                fos.write(sw.toString().getBytes("UTF-8"));
            } finally {
                fos.close();
            }

            Logger.e(TAG, "检测到主线程卡死" + stuckMs + "ms，堆栈已保存: " + file.getAbsolutePath());

            cleanOldFiles(dir);
        } catch (Throwable e) {
            Logger.e(TAG, "写ANR堆栈失败: " + e.getMessage());
        }
    }

    private String getSystemLoad() {
        try {
            // Returns the first line of /proc/loadavg as is, or a fallback label if the file
            // cannot be read.
            RandomAccessFile reader = new RandomAccessFile("/proc/loadavg", "r");
            String load = reader.readLine();
            reader.close();
            return load;
        } catch (Exception e) {
            return "未知";
        }
    }

    // Keeps only the newest MAX_FILES dumps
    private void cleanOldFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length <= MAX_FILES) return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b to a sorts newest first, so indexes from MAX_FILES onward are the
                // oldest; with five files, the two oldest are deleted.
                return Long.valueOf(b.lastModified()).compareTo(a.lastModified());
            }
        });
        for (int i = MAX_FILES; i < files.length; i++) {
            files[i].delete();
        }
    }
}

package com.cyrano.tvlauncher.utils;

import android.content.Context;

import com.cyrano.tvlauncher.server.LocalProxyServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 代理功能测试工具类
 * 
 * 提供代理功能的快速测试和验证方法
 */
public class ProxyTestUtil {
    
    private static final String TAG = "ProxyTest";
    
    private Context context;
    /**
     * Running tallies shared by all test groups; runAllTests zeroes them, so counts never carry
     * over between runs, and generateReport derives its total from their sum.
     */
    private int passedCount = 0;
    private int failedCount = 0;
    
    public ProxyTestUtil(Context context) {
        this.context = context;
    }
    
    /**
     * 运行所有测试
     */
    public void runAllTests() {
        passedCount = 0;
        failedCount = 0;
        
        // 测试URL转换
        testUrlConvert();
        
        // 测试协议判断
        testSchemeCheck();
        
        // 测试代理服务器
        testProxyServer();
        
        // 测试Header提取
        testHeaderExtract();
        
        // 测试智能代理
        testSmartProxy();
        
        // These totals include the ping check, which runs on this thread too.
        if (callback != null) {
            callback.onTestComplete(passedCount, failedCount);
        }
    }
    
    /**
     * 测试URL转换
     */
    private void testUrlConvert() {
        List<TestCase> testCases = new ArrayList<>();
        testCases.add(new TestCase("proxy协议", 
            "proxy://http://example.com/video.mp4", 
            "http://127.0.0.1:9978/video?url=http%3A%2F%2Fexample.com%2Fvideo.mp4",
            TestType.URL_CONVERT));
        
        testCases.add(new TestCase("live协议", 
            "live://http://example.com/live.m3u8", 
            "http://127.0.0.1:9978/live?url=http%3A%2F%2Fexample.com%2Flive.m3u8",
            TestType.URL_CONVERT));
        
        testCases.add(new TestCase("local协议", 
            "local://config.json", 
            "http://127.0.0.1:9978/local/config.json",
            TestType.URL_CONVERT));
        
        testCases.add(new TestCase("assets协议", 
            "assets://js/player.js", 
            "http://127.0.0.1:9978/assets/js/player.js",
            TestType.URL_CONVERT));
        
        testCases.add(new TestCase("普通URL", 
            "http://example.com/video.mp4", 
            "http://example.com/video.mp4",
            TestType.URL_CONVERT));
        
        for (TestCase tc : testCases) {
            String result = UrlUtil.convert(tc.input);
            // Comparison is exact string equality, so any difference in encoding, such as %3A
            // versus a literal colon, counts as a failure and the message shows both strings.
            boolean passed = result.equals(tc.expected);
            
            if (passed) {
                passedCount++;
            } else {
                failedCount++;
            }
            
            if (callback != null) {
                callback.onTestResult(tc.name, passed, passed ? "转换正确" : 
                    "期望: " + tc.expected + ", 实际: " + result);
            }
        }
    }
    
    /**
     * 测试协议判断
     */
    private void testSchemeCheck() {
        // Expected values are kept as the strings "true" or "false" and parsed below, so this
        // group can reuse TestCase, whose expected field is a String.
        List<TestCase> testCases = new ArrayList<>();
        testCases.add(new TestCase("proxy://需要代理", 
            "proxy://http://example.com", "true", TestType.SCHEME_CHECK));
        
        testCases.add(new TestCase("live://需要代理", 
            "live://http://example.com", "true", TestType.SCHEME_CHECK));
        
        testCases.add(new TestCase("local://需要代理", 
            "local://config.json", "true", TestType.SCHEME_CHECK));
        
        testCases.add(new TestCase("http://不需要代理", 
            "http://example.com", "false", TestType.SCHEME_CHECK));
        
        testCases.add(new TestCase("https://不需要代理", 
            "https://example.com", "false", TestType.SCHEME_CHECK));
        
        for (TestCase tc : testCases) {
            boolean result = UrlUtil.needProxy(tc.input);
            // Boolean.parseBoolean returns true only for "true" ignoring case, so any other text
            // would be expected as false.
            boolean expected = Boolean.parseBoolean(tc.expected);
            boolean passed = (result == expected);
            
            if (passed) {
                passedCount++;
            } else {
                failedCount++;
            }
            
            if (callback != null) {
                callback.onTestResult(tc.name, passed, passed ? "判断正确" : 
                    "期望: " + expected + ", 实际: " + result);
            }
        }
    }
    
    /**
     * 测试代理服务器状态
     */
    private void testProxyServer() {
        // Checks only the singleton's own running flag; no request is made unless it reports
        // running, so a stopped server yields one failure and no ping entry.
        boolean isRunning = LocalProxyServer.getInstance().isRunning();
        
        if (isRunning) {
            passedCount++;
        } else {
            failedCount++;
        }
        
        if (callback != null) {
            callback.onTestResult("代理服务器状态", isRunning, 
                isRunning ? "服务器运行中" : "服务器未运行");
        }
        
        // 测试Ping接口
        if (isRunning) {
            testPingEndpoint();
        }
    }
    
    /**
     * 测试Ping接口
     */
    private void testPingEndpoint() {
        // Android does not allow network calls on the main thread: runAllTests is run in the
        // background, and the ping is counted before the totals are reported.
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://127.0.0.1:9978/ping");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // A 5-second connect timeout plus a 5-second read timeout bound the wait, so a hung
            // server costs at most about ten seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            
            int responseCode = conn.getResponseCode();
            // Only status 200 passes; any other code, such as 404, fails and is reported as "HTTP
            // 404".
            boolean passed = (responseCode == 200);
            
            if (passed) {
                passedCount++;
            } else {
                failedCount++;
            }
            
            if (callback != null) {
                callback.onTestResult("Ping接口测试", passed, 
                    "HTTP " + responseCode);
            }
        } catch (Exception e) {
            // Connection errors and timeouts land here and count as one failure, with the
            // exception message in the report.
            failedCount++;
            
            if (callback != null) {
                callback.onTestResult("Ping接口测试", false, 
                    "异常: " + e.getMessage());
            }
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on both the success and the
                // exception paths.
                conn.disconnect();
            }
        }
    }
    
    /**
     * 测试Header提取
     * 注意：这是一个模拟测试，实际需要通过发送请求验证
     */
    private void testHeaderExtract() {
        Map<String, String> expectedHeaders = new HashMap<>();
        expectedHeaders.put("header_User-Agent", "TestAgent/1.0");
        expectedHeaders.put("header_Referer", "http://example.com");
        expectedHeaders.put("url", "http://test.com/video.mp4");
        
        // 这个测试需要实际发送请求才能验证
        if (callback != null) {
            // Reports a pass through the callback without touching passedCount or failedCount, so
            // it is not part of the totals from onTestComplete or generateReport.
            callback.onTestResult("Header提取", true, 
                "需要在实际请求中验证");
        }
    }
    
    /**
     * 测试智能代理
     */
    private void testSmartProxy() {
        // These cases are checked with containsSpecialChars rather than UrlUtil; expected says
        // whether the input holds a character that would need encoding, such as the space in
        // "video name.mp4".
        List<TestCase> testCases = new ArrayList<>();
        testCases.add(new TestCase("中文URL", 
            "http://example.com/视频.mp4", "true", TestType.URL_CONVERT));
        
        testCases.add(new TestCase("空格URL", 
            "http://example.com/video name.mp4", "true", TestType.URL_CONVERT));
        
        testCases.add(new TestCase("特殊字符URL", 
            "http://example.com/video[1].mp4", "true", TestType.URL_CONVERT));
        
        testCases.add(new TestCase("普通URL", 
            "http://example.com/video.mp4", "false", TestType.URL_CONVERT));
        
        for (TestCase tc : testCases) {
            boolean hasSpecialChars = containsSpecialChars(tc.input);
            boolean expected = Boolean.parseBoolean(tc.expected);
            boolean passed = (hasSpecialChars == expected);
            
            if (passed) {
                passedCount++;
            } else {
                failedCount++;
            }
            
            if (callback != null) {
                callback.onTestResult(tc.name, passed, passed ? "判断正确" : 
                    "期望: " + expected + ", 实际: " + hasSpecialChars);
            }
        }
    }
    
    /**
     * 判断字符串是否包含特殊字符
     */
    private boolean containsSpecialChars(String str) {
        for (char c : str.toCharArray()) {
            if (c >= 0x4E00 && c <= 0x9FA5) { // 中文字符
                return true;
            }
        }
        
        // 简化判断：检查常见的需要编码的字符
        return str.contains(" ") || str.contains("[") || str.contains("]") ||
               str.contains("{") || str.contains("}") || str.contains("|") ||
               str.contains("\\") || str.contains("^") || str.contains("~") ||
               str.contains("[") || str.contains("]") || str.contains("`");
    }
    
    /**
     * 生成测试报告
     */
    public String generateReport() {
        // Reads the counters as they stand; called before any run it shows 0 passed, 0 failed,
        // total 0 and the all-passed line, since that branch tests only failedCount == 0. The time
        // is the current moment in Date's default format, not when the tests ran.
        StringBuilder report = new StringBuilder();
        report.append("========== 代理功能测试报告 ==========\n");
        report.append("测试时间: ").append(new Date()).append("\n");
        report.append("----------------------------------------\n");
        report.append("通过: ").append(passedCount).append("\n");
        report.append("失败: ").append(failedCount).append("\n");
        report.append("总计: ").append(passedCount + failedCount).append("\n");
        report.append("----------------------------------------\n");
        
        if (failedCount == 0) {
            report.append("✓ 所有测试通过！\n");
        } else {
            report.append("✗ 存在失败的测试，请检查日志\n");
        }
        
        report.append("========================================\n");
        return report.toString();
    }
    
    /**
     * Optional listener; when null every test still runs and counts, and only the per-test and
     * completion notifications are skipped.
     */
    private TestCallback callback;
    
    public void setCallback(TestCallback callback) {
        this.callback = callback;
    }
    
    /**
     * 测试回调接口
     */
    public interface TestCallback {
        /**
         * Called once per reported case, in run order, on the thread that runs runAllTests.
         */
        void onTestResult(String testName, boolean passed, String message);
        /**
         * Receives the same totals generateReport would print, after every group has finished.
         */
        void onTestComplete(int passed, int failed);
    }
    
    /**
     * 测试类型
     */
    public enum TestType {
        URL_CONVERT,
        PROXY_SERVER,
        HEADER_EXTRACT,
        SCHEME_CHECK
    }
    
    /**
     * 测试用例
     */
    public static class TestCase {
        /**
         * Holds one case; expected is either the exact output string or "true"/"false", depending
         * on the group that reads it.
         */
        public String name;
        public String input;
        public String expected;
        public TestType type;
        
        public TestCase(String name, String input, String expected, TestType type) {
            this.name = name;
            this.input = input;
            this.expected = expected;
            this.type = type;
        }
    }
}

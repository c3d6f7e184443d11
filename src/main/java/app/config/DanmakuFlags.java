/*
 * Two global static switches, both false until some caller assigns them.
 */
package app.config;

public class DanmakuFlags {
    public static boolean debugEnabled;
    public static boolean cacheEnabled;
}

package legacy;

import com.cyrano.tvlauncher.utils.NativeUtils;

/**
 * The app's config sources, numbered as NativeUtils' config types: one the COS address (type 0),
 * two the app id (type 2), three the backup COS address (type 3). NativeUtils reads them from the
 * native layer, else from the app's settings (JavaVmConfigProvider).
 */
public class AliasTarget {

    public static String getSourceOne() {
        return NativeUtils.getCosUrl();
    }

    public static String getSourceTwo() {
        return NativeUtils.getAppId();
    }

    public static String getSourceThree() {
        return NativeUtils.getCosUrlBackup();
    }
}

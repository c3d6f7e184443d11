package ou30070;

import android.content.Context;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.application.MyApplication;

/**
 * NativeUtils' Java-layer source of the app id and the COS address: the app's settings
 * (res/values/config.xml). Empty before the Application has started.
 */
public class JavaVmConfigProvider {

    public static String getAppId() {
        return setting(R.string.app_id);
    }

    public static String getCosUrl() {
        return setting(R.string.cos_url);
    }

    private static String setting(int id) {
        Context context = MyApplication.getAppContext();
        return context != null ? context.getString(id) : "";
    }
}

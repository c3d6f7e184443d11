/*
 * Keeps an optional boolean flag under a key. A null flag means unset and reads as false, and an
 * empty or null key never matches.
 */
package device.cache;

import android.text.TextUtils;

class ConfigFlag {
    String key;
    Boolean flag;

    boolean hasFlag() {
        return flag != null;
    }

    void setKey(String key) {
        this.key = key;
    }

    void setFlag(boolean flag) {
        this.flag = flag;
    }

    boolean getFlag() {
        return flag != null && flag;
    }

    boolean matchesKey(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return TextUtils.equals(this.key, key);
    }
}

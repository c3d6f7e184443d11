/*
 * Holds a cached string value and code under a key, with an expiry time in milliseconds. A record
 * counts as valid only while that time is later than the current clock.
 */
package device.cache;

class CacheRecord {

    String key;

    String value;

    int code;

    /**
     * 失效时间
     */
    long expireTime;

    CacheRecord(String key) {
        this.key = key;
    }

    void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    boolean isValid() {
        return expireTime > System.currentTimeMillis();
    }

    void setCode(int code) {
        this.code = code;
    }

    void expire() {
        expireTime = 0;
    }

    void setValue(String value) {
        this.value = value;
    }

}

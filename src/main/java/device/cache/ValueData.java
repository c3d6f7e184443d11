/*
 * Holds a value and a code with an expiry fixed at construction to 24 hours ahead: 24 × 60 × 60 ×
 * 1000 = 86,400,000 ms added to the current clock.
 */
package device.cache;

class ValueData {

    public String value;

    public int code;

    public long expiredTime;

    public ValueData(String value, int code) {
        this.value = value;
        this.code = code;
        this.expiredTime = System.currentTimeMillis() + 24 * 60 * 60 * 1000L;
    }

    @Override
    public String toString() {
        return "ValueData{" +
                "value='" + value + '\'' +
                ", code=" + code +
                ", expired=" + expiredTime +
                '}';
    }
}

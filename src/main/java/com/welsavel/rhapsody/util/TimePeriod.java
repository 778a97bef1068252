package com.welsavel.rhapsody.util;

/**
 * A <code>TimePeriod</code> is a period of time defined as an amount and a <code>TimeUnit</code>
 */
public class TimePeriod {

    private final long time;
    private final TimeUnit timeUnit;

    public TimePeriod(long time, TimeUnit timeUnit) {
        this.time = time;
        this.timeUnit = timeUnit;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public long getTime() {
        return time;
    }

    public long getTimeMillis() {
        return time * timeUnit.getMilliValue();
    }

    public String toString() {
        return xorString("") + getTime() + xorString("") + getTimeUnit() + "";
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof TimePeriod)) {
            return false;
        }

        return ((TimePeriod)obj).getTime() == getTime() &&
                ((TimePeriod)obj).getTimeUnit() == getTimeUnit();
    }

    public int hashCode() {
        int hashCode = 17;
        hashCode = 37 * hashCode + getTimeUnit().hashCode();
        hashCode = 37 * hashCode + (int) (getTime() ^ (getTime() >>> 32));

        return hashCode;
    }

    /**
     * Decodes a string constant by xor-ing each character with a repeating five-character key.
     *
     * @param _data the encoded string
     * @return the decoded string
     */
    private static String xorString(String _data) {
        if (_data.length() == 0) return _data;
        char[] data = _data.toCharArray();

        int index = 0;
        do {
            int key2;
            switch(index % 5) {
            case 0: key2 = 0x49; break;
            case 1: key2 = 0x3d; break;
            case 2: key2 = 0x3d; break;
            case 3: key2 = 0x59; break;
            default: key2 = 0x7f; break;
            }

            data[index] ^= (char) (key2);
            index++;
        } while (index < data.length);

        return new String(data);
    }
}

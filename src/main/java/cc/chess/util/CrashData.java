/*
 * Wraps an array of arbitrary values so that toString prints them as one string through
 * Arrays.toString.
 */
package cc.chess.util;

import java.util.Arrays;

public class CrashData {
    private Object[] data;

    public CrashData(Object[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "CrashData{" +
                "data=" + Arrays.toString(data) +
                '}';
    }
}

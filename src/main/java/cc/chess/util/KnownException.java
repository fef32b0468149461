/*
 * Unchecked exception carrying arbitrary values. Its message is those values as printed by
 * Arrays.toString, and constructing it logs that message to Firebase Crashlytics.
 */
package cc.chess.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;

/**
 * Exception
 */
public class KnownException extends RuntimeException {
    private Object[] data;

    @Override
    public String toString() {
        return "KnownException{" +
                "data=" + Arrays.toString(data) +
                '}';
    }

    public KnownException(Object... data) {
        // Must be set before logging, because getMessage reads data.
        this.data = data;
        FirebaseCrashlytics.getInstance().log(getMessage());
    }

    @Override
    public String getMessage() {
        return toString();
    }
}

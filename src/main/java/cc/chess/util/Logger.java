/*
 * Static logging with two independent switches, both off by default. doLog sends messages to
 * Android's log, and debugEnabled appends them to an in-memory buffer that getDebugBuffer returns
 * and clearLogBuffer discards.
 */
package cc.chess.util;

import android.util.Log;

import java.sql.Time;
import java.util.Date;

public class Logger {
    public static boolean doLog=false;

    public static boolean debugEnabled=false;
    public static StringBuffer buffer;

    public static void log(String m) {
        if(doLog) Log.i("Chess",m);
        if (debugEnabled){
            if (buffer==null) {
                buffer = new StringBuffer();
            }
            // java.sql.Time prints as hh:mm:ss, so each buffered line reads like "14:05:09 -
            // message".
            java.sql.Time timeNow = new Time(new java.util.Date().getTime());
            buffer.append(timeNow+" - "+m+"\n");
        }
    }

    /**
     * The tag only affects Android's log; buffered lines carry no tag.
     */
    public static void log(String tag,String m) {
        if(doLog) Log.i(tag,m);
        if (debugEnabled){
            if (buffer==null)
                buffer = new StringBuffer();
            java.sql.Time timeNow = new Time(new java.util.Date().getTime());
            buffer.append(timeNow+" - "+m+"\n");
        }
    }

    public static String getDebugBuffer(){
        if (buffer==null)
            return "NOTHING LOGGED";
        return buffer.toString();
    }

    public static void clearLogBuffer() {
        buffer=null;
    }
}

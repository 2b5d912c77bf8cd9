/*
 * Thin wrapper over android.util.Log; String.valueOf turns a null message into the text null
 * rather than passing null on.
 */
package me.twig.twigme.logger;

/**
 * The app's log: passes messages on to android.util.Log.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }
}

/*
 * Static pass-throughs that hand each tag, message and optional throwable unchanged to the
 * android.util.Log call of the same level. The private constructor keeps the class from being
 * instantiated.
 */
package tech.brisavik.nfc;

import android.util.Log;

/**
 * Журналирование библиотеки через android.util.Log.
 */
final class Logger {

    private Logger() {
    }

    static void v(String tag, String message) {
        Log.v(tag, message);
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void i(String tag, String message) {
        Log.i(tag, message);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void w(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }

    static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}

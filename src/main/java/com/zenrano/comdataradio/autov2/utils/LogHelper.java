/*
 * Wraps android.util.Log. makeLogTag gives the class's simple name, and d and e join their message
 * parts with texte.
 */
package com.zenrano.comdataradio.autov2.utils;

import android.util.Log;

/**
 * Logging helpers: the message is made of the given parts, put end to end.
 */
public class LogHelper {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, texte(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, texte(messages));
    }

    public static void e(String tag, Throwable t, Object... messages) {
        Log.e(tag, texte(messages), t);
    }

    /**
     * Parts are appended with no separator, and a null part prints as "null". Passing no parts
     * gives an empty message.
     */
    private static String texte(Object... messages) {
        StringBuilder texte = new StringBuilder();
        for (Object message : messages) {
            texte.append(message);
        }
        return texte.toString();
    }
}

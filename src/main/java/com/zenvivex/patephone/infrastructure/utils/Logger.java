/*
 * Logging entry points that take the calling object and a message. The three log methods have
 * empty bodies, so calling them has no effect. splitString cuts a message into chunks of at most
 * MESSAGE_CHAR_LIMIT characters.
 */
package com.zenvivex.patephone.infrastructure.utils;

import java.util.ArrayList;

/**
 * Util methods for logs
 */

public final class Logger {

    // logcat message size limit
    private static final int MESSAGE_CHAR_LIMIT = 80;

    public static void infoLog(Object object, String message) {
    }

    public static void errorLog(Object object, String message) {
    }

    public static void warningLog(Object object, String message) {
    }

    /**
     * Walks the string in steps of charCount, with a shorter last piece. A 170-character message
     * with charCount 80 gives pieces 0–80, 80–160 and 160–170. An empty message gives an empty
     * list.
     */
    private static ArrayList<String> splitString(String message, int charCount) {
        ArrayList<String> messages = new ArrayList<>();

        int i = 0;
        int length = message.length();
        while (length != 0) {
            int start, end;
            start = i;
            if (length >= charCount) {
                end = i + charCount;
                length -= charCount;
            } else {
                end = message.length();
                length = 0;
            }
            messages.add(message.substring(start, end));
            i = end;
        }
        return messages;
    }

    private static ArrayList<String> splitString(String message) {
        return splitString(message, MESSAGE_CHAR_LIMIT);
    }
}

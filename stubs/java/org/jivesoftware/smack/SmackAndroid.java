/*
 * Stand-in for aSmack's SmackAndroid (Smack's old Android build, which no registry serves): on
 * this JVM, Smack 4.0.7 sets itself up from its own configuration; init makes sure that has
 * happened before the first connection and, as aSmack logs stanzas to the Android log, gives
 * connections with the debugger enabled Smack's console debugger.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
        if (System.getProperty("smack.debuggerClass") == null) {
            System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        }
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid();
        }
        return instance;
    }
}

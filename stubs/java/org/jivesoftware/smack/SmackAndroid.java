/*
 * Stand-in for aSmack's SmackAndroid (Smack's old Android build, which no registry serves): on
 * this JVM, Smack 4.0.7 sets itself up from its own configuration; init makes sure that has
 * happened before the first connection and, as aSmack logs stanzas to the Android log, gives
 * connections with the debugger enabled Smack's console debugger.
 *
 * Smack 4.0.7 keeps only the last status code of a group-chat presence. Today's ejabberd sends
 * "room created" (201) before "this is you" (110), where the servers of aSmack's time sent it
 * last, so init also has Smack's parser keep 201 when it is there: without it no group can be
 * created.
 */
package org.jivesoftware.smack;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.xmlpull.v1.XmlPullParser;

public class SmackAndroid {

    private static SmackAndroid instance;

    private SmackAndroid() {
        SmackConfiguration.getVersion();
        if (System.getProperty("smack.debuggerClass") == null) {
            System.setProperty("smack.debuggerClass", "org.jivesoftware.smack.debugger.ConsoleDebugger");
        }
        ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider() {
            @Override
            public PacketExtension parseExtension(final XmlPullParser parser) throws Exception {
                final boolean[] created = {false};
                XmlPullParser watched = (XmlPullParser) Proxy.newProxyInstance(XmlPullParser.class.getClassLoader(),
                        new Class<?>[] {XmlPullParser.class}, (proxy, method, args) -> {
                            try {
                                Object result = method.invoke(parser, args);
                                created[0] |= "status".equals(parser.getName()) && "201".equals(result);
                                return result;
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        });
                MUCUser user = (MUCUser) super.parseExtension(watched);
                if (created[0]) {
                    user.setStatus(new MUCUser.Status("201"));
                }
                return user;
            }
        });
    }

    public static synchronized SmackAndroid init(Context context) {
        if (instance == null) {
            instance = new SmackAndroid();
        }
        return instance;
    }
}

// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (the real SDK of this generation is
// not served and its server can't be had). Upstream messages are kept in sent, in order.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final List<RemoteMessage> sent = new ArrayList<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void send(RemoteMessage message) {
        sent.add(message);
    }
}

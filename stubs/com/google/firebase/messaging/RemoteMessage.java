// Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging), which the registry
// does not serve: no messages arrive here, so a RemoteMessage is always empty.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public final class RemoteMessage {

    public String getFrom() {
        return null;
    }

    public Map<String, String> getData() {
        return Collections.emptyMap();
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {

        public String getBody() {
            return null;
        }
    }
}

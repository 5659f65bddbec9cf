// Stand-in for Firebase's RemoteMessage (Firebase Cloud Messaging can't be reached from these machines): a
// message built from its sender, its data map and an optional notification.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    public static final int PRIORITY_UNKNOWN = 0;

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = new HashMap<>(data);
        this.notification = notification;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** Null for a plain message (no delivery-event type). */
    public String getMessageType() {
        return null;
    }

    /** The priority is set by the cloud service on delivery; none delivered these. */
    public int getPriority() {
        return PRIORITY_UNKNOWN;
    }

    public int getOriginalPriority() {
        return PRIORITY_UNKNOWN;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

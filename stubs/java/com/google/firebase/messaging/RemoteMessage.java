// Stand-in for Firebase Cloud Messaging's RemoteMessage (the real SDK of this generation is not
// served and its server can't be had): only what the project calls.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a message's sender, recipient, id, type, data map and time-to-live; the nested Builder
 * copies its data into each message and always leaves the sender null.
 */
public class RemoteMessage {
    private final String from;
    private final String to;
    private final String messageId;
    private final String messageType;
    private final Map<String, String> data;
    private final int ttl;

    RemoteMessage(String from, String to, String messageId, String messageType, Map<String, String> data, int ttl) {
        this.from = from;
        this.to = to;
        this.messageId = messageId;
        this.messageType = messageType;
        this.data = data;
        this.ttl = ttl;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final String to;
        private String messageId;
        private String messageType;
        private final Map<String, String> data = new HashMap<>();
        private int ttl;

        /**
         * An empty or null recipient is accepted here, unlike Firebase, whose Builder throws
         * IllegalArgumentException.
         */
        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setMessageType(String messageType) {
            this.messageType = messageType;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(null, to, messageId, messageType, new HashMap<>(data), ttl);
        }
    }
}

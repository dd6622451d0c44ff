/*
 * Receives Firebase messages. Only version "1" payloads with a UUID-shaped event_id are queued for
 * push work, with their high-priority flag kept. A new token or dropped messages queue a
 * non-urgent run with an empty id.
 */
package ua.belvozo.client;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public final class EnergyMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(RemoteMessage message) {
        String identifier = message.getData().get("event_id");
        if ("1".equals(message.getData().get("version")) && identifier != null) {
            try {
                UUID.fromString(identifier);
            } catch (IllegalArgumentException error) {
                // A malformed identifier drops the message without queuing any work.
                return;
            }
            PushWork.enqueue(this, identifier, message.getPriority() == RemoteMessage.PRIORITY_HIGH);
        }
    }

    @Override public void onNewToken(String registrationToken) {
        PushWork.enqueue(this, "", false);
    }

    @Override public void onDeletedMessages() {
        PushWork.enqueue(this, "", false);
    }
}

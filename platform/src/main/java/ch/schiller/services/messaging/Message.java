/*
 * Immutable bus message that pairs a required type with an optional payload and the instant it was
 * built.
 */
package ch.schiller.services.messaging;

import java.time.Instant;
import java.util.Objects;

/** A message on the message bus: its type, its payload (see {@link EMessageType}) and when it was made. */
public final class Message {
    private final EMessageType type;
    private final Object payload;
    private final Instant time;

    public Message(EMessageType type, Object payload) {
        this.type = Objects.requireNonNull(type);
        this.payload = payload;
        // The time is taken when the message is built, not when it is published.
        this.time = Instant.now();
    }

    public EMessageType getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "Message[" + type + ", " + payload + "]";
    }
}

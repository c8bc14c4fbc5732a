package ch.schiller.services.messaging;

/** Receives the messages of the message bus that it accepts. */
public interface IMessageListener {

    /** True if the listener wants the message. */
    boolean acceptMessage(Message message);

    /** Handles an accepted message. */
    void messageReceived(Message message);
}

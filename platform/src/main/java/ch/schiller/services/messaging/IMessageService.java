/*
 * Contract of the in-process bus: listeners register once and then get the published messages they
 * accept.
 */
package ch.schiller.services.messaging;

/** An in-process publish/subscribe bus. */
public interface IMessageService {

    /** Hands the message to every registered listener that accepts it. */
    void publish(Message message);

    void addListener(IMessageListener listener);
}

/*
 * Delivers each published message synchronously to the registered listeners, checking
 * acceptMessage before calling messageReceived.
 */
package ch.schiller.services.messaging;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-process message bus: a message is delivered at once, on the publishing thread, to each listener that
 * accepts it, in the order the listeners were added. A listener that throws does not keep the message from the
 * others. Listeners that must touch the scene graph hand the work to the FX thread themselves.
 */
public class MessageService implements IMessageService {
    private static final Logger LOG = LoggerFactory.getLogger(MessageService.class);

    /**
     * A copy-on-write list: a listener added during publish gets only later messages, and adding
     * the same listener twice delivers to it twice.
     */
    private final List<IMessageListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Message message) {
        Objects.requireNonNull(message);
        for (IMessageListener listener : listeners) {
            try {
                if (listener.acceptMessage(message)) {
                    listener.messageReceived(message);
                }
            } catch (RuntimeException e) {
                LOG.error("Listener {} failed on {}", listener, message, e);
            }
        }
    }

    @Override
    public void addListener(IMessageListener listener) {
        listeners.add(Objects.requireNonNull(listener));
    }
}

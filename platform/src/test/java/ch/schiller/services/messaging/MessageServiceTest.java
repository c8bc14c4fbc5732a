/*
 * Checks that MessageService hands a published message only to the listeners whose acceptMessage
 * returns true.
 */
package ch.schiller.services.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageServiceTest {

    @Test
    void messageReachesEachListenerThatAcceptsIt() {
        MessageService bus = new MessageService();
        List<Message> stored = new ArrayList<>();
        List<Message> all = new ArrayList<>();
        // One listener takes only RecordingStored messages and the other takes everything, so the
        // store-failed message reaches only the second.
        bus.addListener(listener(m -> m.getType() == EMessageType.RecordingStored, stored));
        bus.addListener(listener(m -> true, all));

        Throwable failure = new IllegalStateException("disk full");
        bus.publish(MessageFactory.createRecordingStoreFailedMessage(failure));

        assertEquals(0, stored.size());
        assertEquals(1, all.size());
        // The failure given to the factory comes back unchanged as the payload.
        assertEquals(failure, all.get(0).getPayload());
    }

    /**
     * Adapts a predicate and a collecting list into a listener, so the test reads what arrived
     * from the list.
     */
    private static IMessageListener listener(java.util.function.Predicate<Message> accept, List<Message> received) {
        return new IMessageListener() {
            @Override
            public boolean acceptMessage(Message message) {
                return accept.test(message);
            }

            @Override
            public void messageReceived(Message message) {
                received.add(message);
            }
        };
    }
}

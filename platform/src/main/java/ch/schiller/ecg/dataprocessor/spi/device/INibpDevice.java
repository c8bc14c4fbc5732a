package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.pdms.model.event.NIBPEvent;

import java.util.function.Consumer;

/** A non-invasive blood pressure unit. */
public interface INibpDevice extends IDevice {

    /**
     * Starts one measurement and returns at once. The callback gets the result, or null when the
     * measurement failed; its event time is 0, relative to the request.
     */
    void measureNIBP(Consumer<NIBPEvent> onFinished);
}

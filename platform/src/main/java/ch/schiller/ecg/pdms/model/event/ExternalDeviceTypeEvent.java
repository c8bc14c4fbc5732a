/*
 * Records an EXTERNAL_DEVICETYPE event with the device kind, an index and a name. The renderer
 * shows the translated kind as the first text and the name as the second, and turns a null name
 * into an empty text.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.EExternalDeviceType;

/** An external device that took part in the recording (for example the ergometer), by kind and name. */
public class ExternalDeviceTypeEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final EExternalDeviceType externalDeviceType;
    /**
     * Stored together with the kind and the name; the renderer does not show it.
     */
    private final short deviceIndex;
    private final String name;

    public ExternalDeviceTypeEvent(int timestamp, EExternalDeviceType externalDeviceType, short deviceIndex,
            String name) {
        super(EEventType.EXTERNAL_DEVICETYPE, timestamp);
        this.externalDeviceType = externalDeviceType;
        this.deviceIndex = deviceIndex;
        this.name = name;
    }

    public EExternalDeviceType getExternalDeviceType() {
        return externalDeviceType;
    }

    /** The device's name. */
    public String getName() {
        return name;
    }
}

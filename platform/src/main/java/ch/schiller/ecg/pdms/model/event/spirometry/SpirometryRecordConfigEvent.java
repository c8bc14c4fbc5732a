/*
 * Records the setup of a spirometry recording as an event of the fixed type
 * SPIROMETRY_RECORD_CONFIG, holding the chosen reference set, the volume standard and the ethnic
 * correction.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/**
 * How a spirometry was set up: the reference values (normals), the measurement standard and the ethnic correction of
 * the predicted values (in %, 100 meaning none).
 */
public class SpirometryRecordConfigEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final ESpirometryNormals normal;
    private final ESpirometryStandard standard;
    private final int ethnicCorrection;

    public SpirometryRecordConfigEvent(int timestamp, ESpirometryNormals normal, ESpirometryStandard standard,
            int ethnicCorrection) {
        super(EEventType.SPIROMETRY_RECORD_CONFIG, timestamp);
        // The values are kept as given: null enums stay null and are not turned into Undefined,
        // and any int is accepted for the correction, with no check that it is a sensible
        // percentage.
        this.normal = normal;
        this.standard = standard;
        this.ethnicCorrection = ethnicCorrection;
    }

    public ESpirometryNormals getNormal() {
        return normal;
    }

    public ESpirometryStandard getStandard() {
        return standard;
    }

    public int getEthnicCorrection() {
        return ethnicCorrection;
    }
}

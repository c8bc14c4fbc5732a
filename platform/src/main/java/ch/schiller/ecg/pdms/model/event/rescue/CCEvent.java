/*
 * Records a CC event. The rate and the depth are kept as shorts and returned widened to int; the
 * renderer shows the rate as "n /min" and the depth as "n mm".
 */
package ch.schiller.ecg.pdms.model.event.rescue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;

/** The chest compressions measured since the last such event: rate (per minute), depth (mm) and recoil. */
public class CCEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short compressionRate;
    private final short compressionDepth;
    private final ECCRecoil recoil;

    public CCEvent(int timestamp, short compressionRate, short compressionDepth, ECCRecoil recoil) {
        super(EEventType.CC, timestamp);
        this.compressionRate = compressionRate;
        this.compressionDepth = compressionDepth;
        // Null becomes Undefined, so getRecoil never returns null.
        this.recoil = recoil == null ? ECCRecoil.Undefined : recoil;
    }

    public int getCompressionRate() {
        return compressionRate;
    }

    /** The depth in mm, or -1 if it was not measured. */
    public int getCompressionDepth() {
        // The renderer treats any negative depth as missing and shows an empty text for it.
        return compressionDepth;
    }

    public ECCRecoil getRecoil() {
        return recoil;
    }
}

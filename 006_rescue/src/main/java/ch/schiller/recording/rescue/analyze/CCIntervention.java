/*
 * Pairs a resuscitation's compression cycles with its resuscitation intervals behind unmodifiable
 * views, and links every cycle back to this object while it is being constructed.
 */
package ch.schiller.recording.rescue.analyze;

import java.util.Collections;
import java.util.List;

public final class CCIntervention {
    private final List<ICCCycle> cycles;
    private final List<ResuscitationInterval> resuscitationIntervals;

    public CCIntervention() {
        this(Collections.emptyList(), Collections.emptyList());
    }

    public CCIntervention(List<? extends ICCCycle> cycles, List<ResuscitationInterval> resuscitationIntervals) {
        // The wrapper is a read-only view, so later changes to the caller's list still show
        // through it.
        this.cycles = Collections.unmodifiableList(cycles);
        // Each cycle receives its back-reference here; the no-argument constructor has no cycles
        // to link.
        this.cycles.forEach(cycle -> cycle.setCCInvervention(this));
        this.resuscitationIntervals = Collections.unmodifiableList(resuscitationIntervals);
    }

    public List<ICCCycle> getCCCycles() {
        return cycles;
    }

    public List<ResuscitationInterval> getResuscitationIntervals() {
        return resuscitationIntervals;
    }
}

/*
 * Holds static helpers that work only through the sample list interfaces. addSignal merges one 2D
 * list into another, matching signals by identity rather than by column position. It overwrites
 * the values and states of each matching signal and combines the markers bit by bit. The target
 * keeps its own sample count.
 */
package ch.schiller.ecg.data.sample;

/** Helpers for sample lists. */
public final class SampleListUtils {

    private SampleListUtils() {
    }

    /** True when the sample's state has the simulation bit (0x80) set. */
    public static boolean isSimulationFlagSet(ISampleList samples, int sampleIdx) {
        return Sample.isSimulated(samples.getState(sampleIdx));
    }

    /**
     * Copies the signals of the source that the target also holds into the target, sample by
     * sample for as many samples as both have; the source's markers are added to the target's.
     */
    public static void addSignal(IMutableSampleList2D target, ISampleList2D source) {
        // Samples beyond the shorter list are left untouched. For example, a target of 1000
        // samples and a source of 600 copy samples 0 to 599 only.
        int count = Math.min(target.getSampleCount(), source.getSampleCount());
        for (int sourceIdx = 0; sourceIdx < source.getSignalCount(); sourceIdx++) {
            int targetIdx = target.getMetaData().getSignalIdx(source.getMetaData().getSignal(sourceIdx));
            // A source signal that the target lacks is skipped.
            if (targetIdx < 0) {
                continue;
            }
            for (int sampleIdx = 0; sampleIdx < count; sampleIdx++) {
                target.set(sampleIdx, targetIdx, source.getValue(sampleIdx, sourceIdx), source.getState(sampleIdx, sourceIdx));
            }
        }
        for (int sampleIdx = 0; sampleIdx < count; sampleIdx++) {
            // Markers are OR-ed rather than replaced, so both lists' markers are kept. For
            // example, 0b01 and 0b10 give 0b11. This happens even when no signal matched.
            target.setMarkerValue(sampleIdx, target.getMarkerValue(sampleIdx) | source.getMarkerValue(sampleIdx));
        }
    }
}

/*
 * Ties each spirometry guideline to its trial limit and to the direction its FVC volume is drawn
 * in; every guideline, Undefined included, allows 8 trials.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

/** The guideline a spirometry follows for its trials and its charts. */
public enum ESpirometryGuideline {
    Undefined(8, false),
    ATS_ERS_2005(8, false),
    /**
     * GRS 2015 and ATS/ERS 2019 show the forced-expiration volume rising; Undefined and ATS/ERS
     * 2005 keep it falling.
     */
    GRS_2015(8, true),
    ATS_ERS_2019(8, true);

    private final int maxTrials;
    private final boolean invertedFvcVolume;

    ESpirometryGuideline(int maxTrials, boolean invertedFvcVolume) {
        this.maxTrials = maxTrials;
        this.invertedFvcVolume = invertedFvcVolume;
    }

    /** The most trials of one manoeuvre the guideline allows. */
    public int getMaxTrials() {
        return maxTrials;
    }

    /** True if the guideline shows the volume of a forced expiration as rising (from 0 to the FVC) rather than falling. */
    public boolean useInvertedFvcVolume() {
        return invertedFvcVolume;
    }
}

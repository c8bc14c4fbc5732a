/*
 * Holds one chest-compression interval's measured rate, depth and recoil and grades it against
 * rate and depth ranges fixed at construction. A rate or depth of -1 means not measured and counts
 * as in range, and Undefined recoil counts as acceptable, so an interval with nothing set grades
 * as adequate. The grades are exclusive: bad means depth out of range, adequate means every
 * measure acceptable, and inaccurate covers the rest, that is depth in range but rate or recoil
 * not.
 */
package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;

public class CCInterval extends AedInterval {
    private final int lowerRateThreshold;
    private final int higherRateThreshold;
    private final int lowerDepthThreshold;
    private final int higherDepthThreshold;

    /**
     * -1 is the not-measured sentinel that isRateOk and isDepthOk test for, and it stays until a
     * setter replaces it.
     */
    private int rate = -1;
    private int depth = -1;
    private ECCRecoil recoil = ECCRecoil.Undefined;
    private int resuscitationDuration;

    public CCInterval(int lowerRateThreshold, int higherRateThreshold, int lowerDepthThreshold,
                      int higherDepthThreshold) {
        this.lowerRateThreshold = lowerRateThreshold;
        this.higherRateThreshold = higherRateThreshold;
        this.lowerDepthThreshold = lowerDepthThreshold;
        this.higherDepthThreshold = higherDepthThreshold;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRecoil(ECCRecoil recoil) {
        this.recoil = recoil;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setResuscitationDuration(int resuscitationDuration) {
        this.resuscitationDuration = resuscitationDuration;
    }

    public int getRate() {
        return rate;
    }

    public ECCRecoil getRecoil() {
        return recoil;
    }

    public int getDepth() {
        return depth;
    }

    public int getResuscitationDuration() {
        return resuscitationDuration;
    }

    public boolean isAdequateCC() {
       // Example with rate range 100 to 120 and depth range 50 to 60: rate 130, depth 55 gives not
       // adequate and not bad, so isInaccurateCC is true.
       return isRateOk(rate) && isDepthOk(depth) && isRecoilOk(recoil);
    }

    public boolean isInaccurateCC() {
       return !isAdequateCC() && !isBadCC();
    }

    public boolean isBadCC() {
        // Only depth decides this, so a wrong rate or recoil alone never makes an interval bad.
        return !isDepthOk(depth);
    }

    private boolean isRateOk(int rate) {
        if (rate == -1)
            return true;
        // Both bounds are inclusive, so a rate equal to either threshold passes.
        return rate >= lowerRateThreshold && rate <= higherRateThreshold;
    }

    private boolean isDepthOk(int depth) {
        if (depth == -1)
            return true;
        return depth >= lowerDepthThreshold && depth <= higherDepthThreshold;
    }

    private boolean isRecoilOk(ECCRecoil recoil) {
        return recoil == ECCRecoil.Ok || recoil == ECCRecoil.Undefined;
    }

    @Override
    public CCInterval createCopy() {
        // Thresholds are carried into the copy along with every measured value, so the copy grades
        // exactly like the original.
        CCInterval copy = new CCInterval(lowerRateThreshold, higherRateThreshold, lowerDepthThreshold, higherDepthThreshold);
        copy.setStartTime(getStartTime());
        copy.setEndTime(getEndTime());
        copy.setResuscitationDuration(resuscitationDuration);
        copy.setRate(rate);
        copy.setDepth(depth);
        copy.setRecoil(recoil);
        return copy;
    }

    @Override
    public String toString() {
        return "CCInterval{" +
                "startTime=" + getStartTime() +
                ", endTime=" + getEndTime() +
                ", resuscitationDuration=" + resuscitationDuration +
                ", rate=" + rate +
                ", depth=" + depth +
                ", recoil=" + recoil +
                '}';
    }
}

/*
 * Defines trend-chart groups, each with a default value range, a tick spacing and two flags, one
 * for each bound. TrendUtils.getSignals maps every group to the signals plotted in it.
 */
package ch.schiller.recording.rescue.analyze;

public enum ETrendGroup {
    /**
     * Arguments are lower bound, upper bound, tick unit, then the lower-bound and upper-bound
     * flags; for example 0 to 200 in steps of 20 gives ten tick intervals.
     */
    _0_200(0, 200, 20, false, true),
    _85_100(85, 100, 1, true, false),
    _0_15(0, 15, 1, false, true),
    _0_30(0, 30, 2, false, true),
    _32_42(32, 42, 1, true, true),
    _0_100(0, 100, 10, false, true);

    private final int lowerBound;
    private final int upperBound;
    private final int tickUnit;
    private final boolean adjustLowerBound;
    private final boolean adjustUpperBound;

    ETrendGroup(int lowerBound, int upperBound, int tickUnit, boolean adjustLowerBound, boolean adjustUpperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.tickUnit = tickUnit;
        this.adjustLowerBound = adjustLowerBound;
        this.adjustUpperBound = adjustUpperBound;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public int getUpperBound() {
        return upperBound;
    }

    public int getTickUnit() {
        return tickUnit;
    }

    public boolean isAdjustLowerBound() {
        return adjustLowerBound;
    }

    public boolean isAdjustUpperBound() {
        return adjustUpperBound;
    }
}

/*
 * Adds four flags and an amplitude limit to the wave scale handed to RhythmConfig. The flags are
 * final and fixed by the constructor, while the limit is the only value that can change after
 * construction.
 */
package ch.schiller.reporting.component;

import ch.schiller.reporting.WaveScale;

/** How a strip of a continuous printout is drawn: which labels it gets and how high it may swing. */
public class ContinuousConfig extends RhythmConfig {

    private final boolean showLeadName;
    private final boolean showEvents;
    private final boolean showTimeLabel;
    private final boolean limitAmplitude;
    /**
     * Starts at Float.MAX_VALUE and keeps it until setAmplitudeLimit is called, so a config built
     * with limitAmplitude but never given a limit holds the largest float.
     */
    private float amplitudeLimit = Float.MAX_VALUE;

    /**
     * @param showLeadName   the name of the lead at the start of the strip
     * @param showEvents     the events of the strip, marked and named above it
     * @param showTimeLabel  the time of day at the start of the strip, left of it
     * @param limitAmplitude the wave cut off at half the {@link #setAmplitudeLimit(float) amplitude limit} above and below its base line
     */
    public ContinuousConfig(WaveScale scale, boolean showLeadName, boolean showEvents, boolean showTimeLabel, boolean limitAmplitude) {
        super(scale);
        this.showLeadName = showLeadName;
        this.showEvents = showEvents;
        this.showTimeLabel = showTimeLabel;
        this.limitAmplitude = limitAmplitude;
    }

    public boolean isShowLeadName() {
        return showLeadName;
    }

    public boolean isShowEvents() {
        return showEvents;
    }

    public boolean isShowTimeLabel() {
        return showTimeLabel;
    }

    public boolean isLimitAmplitude() {
        return limitAmplitude;
    }

    /** The height in millimetres the strip may take. */
    public float getAmplitudeLimit() {
        return amplitudeLimit;
    }

    /**
     * Stores any value unchecked, including zero or negative ones, and whatever limitAmplitude
     * says, so the limit can be set on a config whose flag is false.
     */
    public void setAmplitudeLimit(float amplitudeLimit) {
        this.amplitudeLimit = amplitudeLimit;
    }
}

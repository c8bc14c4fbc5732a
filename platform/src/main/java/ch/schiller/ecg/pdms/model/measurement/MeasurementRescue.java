/*
 * Collects the computed figures of one rescue intervention in a mutable, serializable bean that is
 * filled one setter at a time; there is no validation, so each setter stores whatever it is given.
 */
package ch.schiller.ecg.pdms.model.measurement;

import java.io.Serializable;

/**
 * The figures of a rescue intervention: shocks, AED analyses, and how much of the time chest compressions were
 * given. Durations and times are in milliseconds (times from the recording start), ratios in percent of the
 * intervention.
 */
public class MeasurementRescue implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Counts of shocks and analyses; they stay 0 until set.
     */
    private int numberOfAdvisedShocks;
    private int numberOfDeliveredShocks;
    private int numberOfAedAnalyses;
    private int numberOfInterruptedAnalyses;
    /**
     * Percentages of the intervention as whole numbers, so any fraction is lost before they arrive
     * here.
     */
    private int ratioChestCompressionTime;
    private int ratioHandsOffTime;
    private int durationAedAnalysis;
    private int durationIntervention;
    /**
     * Summed compression and hands-off times in milliseconds; the ratios above are not derived
     * from them here, so the caller must set all four consistently.
     */
    private int overallChestCompressionTime;
    private int overallHandsOffTime;
    /**
     * An Integer rather than an int, so it can be null, which the other figures, defaulting to 0,
     * cannot express.
     */
    private Integer aedStartTime;

    public void setNumberOfAdvisedShocks(int numberOfAdvisedShocks) {
        this.numberOfAdvisedShocks = numberOfAdvisedShocks;
    }

    public void setNumberOfDeliveredShocks(int numberOfDeliveredShocks) {
        this.numberOfDeliveredShocks = numberOfDeliveredShocks;
    }

    public void setNumberOfAedAnalyses(int numberOfAedAnalyses) {
        this.numberOfAedAnalyses = numberOfAedAnalyses;
    }

    public void setNumberOfInterruptedAnalyses(int numberOfInterruptedAnalyses) {
        this.numberOfInterruptedAnalyses = numberOfInterruptedAnalyses;
    }

    public void setRatioChestCompressionTime(int ratioChestCompressionTime) {
        this.ratioChestCompressionTime = ratioChestCompressionTime;
    }

    public void setRatioHandsOffTime(int ratioHandsOffTime) {
        this.ratioHandsOffTime = ratioHandsOffTime;
    }

    public void setDurationAedAnalysis(int durationAedAnalysis) {
        this.durationAedAnalysis = durationAedAnalysis;
    }

    public void setDurationIntervention(int durationIntervention) {
        this.durationIntervention = durationIntervention;
    }

    public void setOverallChestCompressionTime(int overallChestCompressionTime) {
        this.overallChestCompressionTime = overallChestCompressionTime;
    }

    public void setOverallHandsOffTime(int overallHandsOffTime) {
        this.overallHandsOffTime = overallHandsOffTime;
    }

    public void setAedStartTime(Integer aedStartTime) {
        this.aedStartTime = aedStartTime;
    }
}

package ch.schiller.ecg.pdms.model.measurement;

import java.io.Serializable;

/**
 * The figures of a rescue intervention: shocks, AED analyses, and how much of the time chest compressions were
 * given. Durations and times are in milliseconds (times from the recording start), ratios in percent of the
 * intervention.
 */
public class MeasurementRescue implements Serializable {
    private static final long serialVersionUID = 1L;

    private int numberOfAdvisedShocks;
    private int numberOfDeliveredShocks;
    private int numberOfAedAnalyses;
    private int numberOfInterruptedAnalyses;
    private int ratioChestCompressionTime;
    private int ratioHandsOffTime;
    private int durationAedAnalysis;
    private int durationIntervention;
    private int overallChestCompressionTime;
    private int overallHandsOffTime;
    private Integer aedStartTime;

    public int getNumberOfAdvisedShocks() {
        return numberOfAdvisedShocks;
    }

    public void setNumberOfAdvisedShocks(int numberOfAdvisedShocks) {
        this.numberOfAdvisedShocks = numberOfAdvisedShocks;
    }

    public int getNumberOfDeliveredShocks() {
        return numberOfDeliveredShocks;
    }

    public void setNumberOfDeliveredShocks(int numberOfDeliveredShocks) {
        this.numberOfDeliveredShocks = numberOfDeliveredShocks;
    }

    public int getNumberOfAedAnalyses() {
        return numberOfAedAnalyses;
    }

    public void setNumberOfAedAnalyses(int numberOfAedAnalyses) {
        this.numberOfAedAnalyses = numberOfAedAnalyses;
    }

    public int getNumberOfInterruptedAnalyses() {
        return numberOfInterruptedAnalyses;
    }

    public void setNumberOfInterruptedAnalyses(int numberOfInterruptedAnalyses) {
        this.numberOfInterruptedAnalyses = numberOfInterruptedAnalyses;
    }

    /** The share of the intervention with chest compressions, in percent. */
    public int getRatioChestCompressionTime() {
        return ratioChestCompressionTime;
    }

    public void setRatioChestCompressionTime(int ratioChestCompressionTime) {
        this.ratioChestCompressionTime = ratioChestCompressionTime;
    }

    /** The share of the intervention without chest compressions (hands off), in percent. */
    public int getRatioHandsOffTime() {
        return ratioHandsOffTime;
    }

    public void setRatioHandsOffTime(int ratioHandsOffTime) {
        this.ratioHandsOffTime = ratioHandsOffTime;
    }

    public int getDurationAedAnalysis() {
        return durationAedAnalysis;
    }

    public void setDurationAedAnalysis(int durationAedAnalysis) {
        this.durationAedAnalysis = durationAedAnalysis;
    }

    public int getDurationIntervention() {
        return durationIntervention;
    }

    public void setDurationIntervention(int durationIntervention) {
        this.durationIntervention = durationIntervention;
    }

    public int getOverallChestCompressionTime() {
        return overallChestCompressionTime;
    }

    public void setOverallChestCompressionTime(int overallChestCompressionTime) {
        this.overallChestCompressionTime = overallChestCompressionTime;
    }

    public int getOverallHandsOffTime() {
        return overallHandsOffTime;
    }

    public void setOverallHandsOffTime(int overallHandsOffTime) {
        this.overallHandsOffTime = overallHandsOffTime;
    }

    /** When the AED mode started, in ms from the recording start; null if the device did not start in an AED mode. */
    public Integer getAedStartTime() {
        return aedStartTime;
    }

    public void setAedStartTime(Integer aedStartTime) {
        this.aedStartTime = aedStartTime;
    }
}

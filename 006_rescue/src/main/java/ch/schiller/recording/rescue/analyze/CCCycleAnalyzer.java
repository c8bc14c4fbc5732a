package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.measurement.MeasurementRescue;

import java.time.Duration;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Analyze the CC cycles of a CC intervention, e.g. one created by a CCCycleProvider
 */
public final class CCCycleAnalyzer 
{
    // analysis results
    private Duration compressionDuration = Duration.ZERO;
    private Duration noCompressionDuration = Duration.ZERO;
    private Duration adequateCompressionDuration = Duration.ZERO;
    private Duration inaccurateCompressionDuration = Duration.ZERO;
    private Duration badCompressionDuration = Duration.ZERO;
    private Duration analysisDuration = Duration.ZERO;
    private Duration electrodeDisconnectedDuration = Duration.ZERO;
    private Duration resuscitationDuration = Duration.ZERO;
    private double compressionFactor = 0;
    private double noCompressionFactor = 0;
    private double analysisFactor = 0;
    private double electrodeDisconnectedFactor = 0;
    private int analysisCount = 0;
    private int shockAdvisedCount = 0;
    private int shockDeliveredCount = 0;
    private int interruptedAnalysisCount = 0;

    /**
     * Constructor
     */
    public CCCycleAnalyzer()
    {
    }

    /**
     * Analyze a given CC intervention
     * @param intervention the intervention to analyze, must not be null
     */
    public void analyze(final CCIntervention intervention)
    {
        // The null check runs before any field is touched, so a rejected call keeps the previous
        // results.
        Objects.requireNonNull(intervention, "Intervention must not be null");

        // set all key figures to zero
        int sumShockAdvised = 0;
        int sumShockDelivered = 0;
        int sumInterruptedAnalysis = 0;
        int sumAnalysis = 0;
        // All sums are int milliseconds. A sum passes Integer.MAX_VALUE at about 24.8 days of
        // accumulated time.
        int sumCompressionDuration=0;
        int sumAdequateCompressionDuration = 0;
        int sumInaccurateCompressionDuration = 0;
        int sumBadCompressionDuration = 0;
        int sumNoCompressionDuration=0;
        int sumAnalysisDuration=0;
        int sumElectrodeDisconnectedDuration = 0;


        int sumTotalDuration=0;
        int sumResuscitationDuration=0;

        // iterate over all cycles in this intervention
        for(ICCCycle ccCycle: intervention.getCCCycles())
        {
            //add durations
            sumTotalDuration += ccCycle.getDuration();
            sumShockAdvised += ccCycle.getShockAdvisedCount();
            sumShockDelivered += ccCycle.getShockDeliveredCount();
            sumInterruptedAnalysis += ccCycle.getAnalysisInterruptedCount();
            sumCompressionDuration += ccCycle.getCompressionDuration();
            sumNoCompressionDuration += ccCycle.getNoCompressionDuration();

            sumResuscitationDuration += ccCycle.getResuscitationDuration();

            // Only analyses with an interval and a positive duration add to analysisCount and
            // analysisDuration. Shock and interruption counts are summed for every cycle
            // regardless.
            if (ccCycle.getAnalyzeInterval().isPresent() && ccCycle.getAnalyzeDuration() > 0)
            {
                sumAnalysisDuration += ccCycle.getAnalyzeDuration();
                sumAnalysis++;
            }

            // calc electrode disconnected duration
            sumElectrodeDisconnectedDuration += ccCycle.getElectrodeDisconnectedDuration();


            // iterate though all CC Intervals in this CC cycle
            for(CCInterval ccInterval: ccCycle.getCCIntervals())
            {
                // When the intervention has resuscitation intervals, only the part of each CC
                // interval inside resuscitation is counted. Otherwise the full interval counts.
                // The choice is the same for every interval of one intervention.
                int intervalDuration = intervention.getResuscitationIntervals().isEmpty() ? ccInterval.getDuration() : ccInterval.getResuscitationDuration();

                // The checks run in order, so an interval flagged both adequate and inaccurate
                // counts only as adequate. Each interval lands in exactly one bucket.
                if (ccInterval.isAdequateCC())
                {
                    sumAdequateCompressionDuration += intervalDuration;
                    continue;
                }

                if (ccInterval.isInaccurateCC())
                {
                    sumInaccurateCompressionDuration += intervalDuration;
                    continue;
                }

                if (ccInterval.isBadCC())
                {
                    sumBadCompressionDuration += intervalDuration;
                    continue;
                }

                // An interval with no category aborts the whole analysis. Because fields are only
                // assigned after the loop, the results of the previous call stay in place.
                throw new IllegalStateException("CC Interval must be either good/bad or inaccurate");
            }
        }

        // Results are written only after every cycle has been summed, so a call sees either all
        // new values or none.
        compressionDuration = Duration.ofMillis(sumCompressionDuration);
        noCompressionDuration = Duration.ofMillis(sumNoCompressionDuration);
        adequateCompressionDuration = Duration.ofMillis(sumAdequateCompressionDuration);
        inaccurateCompressionDuration = Duration.ofMillis(sumInaccurateCompressionDuration);
        badCompressionDuration = Duration.ofMillis(sumBadCompressionDuration);

        analysisDuration = Duration.ofMillis(sumAnalysisDuration);
        electrodeDisconnectedDuration = Duration.ofMillis(sumElectrodeDisconnectedDuration);
        resuscitationDuration = Duration.ofMillis(sumResuscitationDuration);

        analysisCount = sumAnalysis;

        shockAdvisedCount= sumShockAdvised;
        shockDeliveredCount = sumShockDelivered;
        interruptedAnalysisCount = sumInterruptedAnalysis;

        // calc
        if (sumResuscitationDuration > 0)
        {
            // use the resuscitation duration as the time base
            compressionFactor = sumCompressionDuration / (double)sumResuscitationDuration;
            noCompressionFactor = sumNoCompressionDuration / (double)sumResuscitationDuration;
            analysisFactor = sumAnalysisDuration / (double)sumResuscitationDuration;
            electrodeDisconnectedFactor = sumElectrodeDisconnectedDuration / (double)sumResuscitationDuration;
        }
        else if (sumTotalDuration > 0)
        {
            // use the total CC durion as the time base

            compressionFactor = sumCompressionDuration / (double)sumTotalDuration;
            noCompressionFactor = sumNoCompressionDuration / (double)sumTotalDuration;
            analysisFactor = sumAnalysisDuration / (double)sumTotalDuration;
            electrodeDisconnectedFactor = sumElectrodeDisconnectedDuration / (double)sumTotalDuration;


        }
        else
        {
            compressionFactor = 0;
            noCompressionFactor = 0;
            analysisFactor = 0;
            electrodeDisconnectedFactor = 0;
        }

    }

    /**
     * get the overall compression duration of all CC cycles
     */
    public Duration getCompressionDuration()
    {
        return compressionDuration;
    }

    /**
     * get the overall no compression duration of all CC cycles
     */
    public Duration getNoCompressionDuration()
    {
        return noCompressionDuration;
    }

    /**
     * The duration of all CC intervals with adequate compression
     */
    public Duration getAdequateCompressionDuration()
    {
        return adequateCompressionDuration;
    }

    /**
     * The duration of all CC intervals with inaccurate compression
     */
    public Duration getInaccurateCompressionDuration()
    {
        return inaccurateCompressionDuration;
    }

    /**
     * get the duration of all CC intervals with bad compression
     */
    public Duration getBadCompressionDuration()
    {
        return badCompressionDuration;
    }

    /**
     * get the duration of all AED Analysis Intervals
     */
    public Duration getAnalysisDuration()
    {
        return analysisDuration;
    }

    /**
     * get the duration of all ElectrodeDisconnected Intervals
     */
    public Duration getElectrodeDisconnectedDuration()
    {
        return electrodeDisconnectedDuration;
    }

    /**
     * get the duration of all Resuscitation Intervals
     */
    public Duration getResuscitationDuration()
    {
        return resuscitationDuration;
    }

    /**
     * get the number of AED analysis
     */
    public int getAnalysisCount()
    {
        return analysisCount;
    }

    /**
     * get the number of AED Shock Advised events
     */
    public int getShockAdvisedCount() {
        return shockAdvisedCount;
    }

    /**
     * get the number of AED Shock delivered events
     */
    public int getShockDeliveredCount() {
        return shockDeliveredCount;
    }

    /**
     * get the number of AED interrupted analysis
     */
    public int getInterruptedAnalysisCount() { return interruptedAnalysisCount; }

    /**
     * get the compression factor (CompressionDuration / time base)
     */
    public double getCompressionFactor()
    {
        return compressionFactor;
    }

    /**
     * get the no compression factor (NoCompressionDuration / time base)
     */
    public double getNoCompressionFactor()
    {
        return noCompressionFactor;
    }

    /**
     * get the analysis factor (AnalysisDuration / time base)
     */
    public double getAnalysisFactor()
    {
        return analysisFactor;
    }

    /**
     * get the electrode disconnected factor (ElectrodeDisconnectedDuration / time base)
     */
    public double getElectrodeDisconnectedFactor() { return electrodeDisconnectedFactor; }

    /**
     * Perform a cc analysis for the supplied eventlist and use the result to create a measurement
     *
     * @param eventList  The event list to analyze, must contain a start and end record event
     * @return the created measurement
     */
    public MeasurementRescue createMeasurement(final @Nonnull IEventList eventList)
    {
        // This overwrites all results held by this analyzer instance.
        CCCycleProvider provider = new CCCycleProvider(eventList, null, 0, 0, 0, 0);
        CCIntervention intervention = provider.transformEventList();
        analyze(intervention);

        // This throws IllegalArgumentException when START_RECORD or END_RECORD is missing. By that
        // point analyze has already replaced the results.
        Duration recordingDuration =  getRecordingDuration(eventList);

        // Advised Shocks
        MeasurementRescue meas = new MeasurementRescue();
        meas.setNumberOfAdvisedShocks(getShockAdvisedCount());
        meas.setNumberOfDeliveredShocks(getShockDeliveredCount());
        meas.setNumberOfAedAnalyses(getAnalysisCount());
        meas.setNumberOfInterruptedAnalyses((getInterruptedAnalysisCount()));


        // Effective Cardio-Pulmonary Resuscitation Time (%CPR)
        meas.setRatioChestCompressionTime((int)Math.round((getCompressionDuration().toMillis() * 100.0) / recordingDuration.toMillis()));
        // Hands Off Time (%HO)
        meas.setRatioHandsOffTime((int)Math.round((getNoCompressionDuration().toMillis() * 100.0) / recordingDuration.toMillis()));

        // Durations are stored as int milliseconds.
        meas.setDurationAedAnalysis((int)getAnalysisDuration().toMillis());
        meas.setDurationIntervention((int)recordingDuration.toMillis());
        meas.setOverallChestCompressionTime((int)getCompressionDuration().toMillis());
        meas.setOverallHandsOffTime((int)getNoCompressionDuration().toMillis());

        // set AED Start time if present in event list
        meas.setAedStartTime(CCCycleProvider.readAedStartTime(eventList));

        return meas;
    }


    /**
     * The recording span runs from START_RECORD to END_RECORD. It is negative if END_RECORD has
     * the earlier timestamp.
     */
    private Duration getRecordingDuration(final IEventList eventList)
    {
        Event startEvent = eventList.getSingleEvent(EEventType.START_RECORD);
        Event endEvent = eventList.getSingleEvent(EEventType.END_RECORD);

        if (startEvent == null || endEvent == null)
        {
            String msg = "Event list must contain a start and end record event";
            throw new IllegalArgumentException(msg);
        }

        return Duration.ofMillis(endEvent.getTimestamp() - startEvent.getTimestamp());
    }
}

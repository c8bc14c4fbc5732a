/*
 * Holds what a rescue report needs about one recording: the recording, its sample lists, trend
 * data, the event list and chest compression statistics derived from that list. Both constructors
 * run the same pipeline: a CCCycleProvider turns the event list into a CCIntervention using the
 * rate and depth thresholds, the shared CCCycleAnalyzer analyzes it, and compression depth, rate
 * and the AED start time are computed once. Afterwards no field is reassigned, and the duration,
 * count and factor getters delegate to the analyzer. The first constructor reads parsed
 * RescueData, the second takes the parts a UI model supplies.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.rescue.analyze.CCCycleAnalyzer;
import ch.schiller.recording.rescue.analyze.CCCycleProvider;
import ch.schiller.recording.rescue.analyze.CCIntervention;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.analyze.TrendUtils;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class RescueReportModel implements IRescueReportModel {
    /**
     * Trend signals used when building from RescueData; the wrapper blocks changes through this
     * reference.
     */
    private static final Collection<ISignal> DEFAULT_TREND_SIGNALS = Collections.unmodifiableCollection(
            Arrays.asList(ENumericSignal.HR, ENumericSignal.SPO2_1, ENumericSignal.EtCO2,
                    ENumericSignal.RR_C, ENumericSignal.T1, ENumericSignal.SPO2_HB));

    private final Recording recording;
    private final ELeadConfiguration leadConfig;
    private final IImmutableSampleList2D filteredRhythms;
    /**
     * Empty when the source has no defi samples; the manual-events format checks this before it is
     * offered.
     */
    private final Optional<IImmutableSampleList2D> defiSampleData;
    private final Optional<IImmutableSampleList2D> impedanceSampleData;
    private final List<IImmutableSampleList2D> trends;
    private final IEventList eventList;
    private final CCIntervention ccIntervention;
    /**
     * Fed exactly once in the constructor; every duration, count and factor getter reads its
     * state, so analyze must run before any of them.
     */
    private final CCCycleAnalyzer analyzer = new CCCycleAnalyzer();
    private final Integer compressionDepth;
    private final Integer compressionRate;
    private final ZonedDateTime aedStartTime;
    private final Collection<ISignal> trendSignals;

    public RescueReportModel(RescueData rescueData,
            int lowerCcRateThreshold, int higherCcRateThreshold,
            int lowerDepthThreshold, int higherDepthThreshold)
    {
        this.recording = rescueData.getRecording();
        this.eventList = rescueData.getLatestEventList();
        this.leadConfig = rescueData.getLeadConfig();
        // A missing ECG list becomes null here, which isSimulationMode treats as not simulated.
        this.filteredRhythms = rescueData.findEcgSampleList().orElse(null);
        this.defiSampleData = rescueData.findDefiSampleList();
        this.impedanceSampleData = rescueData.findImpedanceSampleList();
        // Copied into a new list so the derived EtCO2 list can be appended without changing the
        // list held by RescueData.
        this.trends = new ArrayList<>(rescueData.getTrendDataLists());
        IImmutableSampleList2D etCo2SampleList = TrendUtils.createEtCO2SampleList(this.trends);
        // createEtCO2SampleList can return null; only an actual list is appended.
        if(etCo2SampleList != null) {
            this.trends.add(etCo2SampleList);
        }
        this.trendSignals = Collections.unmodifiableCollection(DEFAULT_TREND_SIGNALS);

        // recording.getStartTime() is dereferenced here, so a null recording fails with
        // NullPointerException.
        CCCycleProvider provider = new CCCycleProvider(eventList, recording.getStartTime(),
                lowerCcRateThreshold, higherCcRateThreshold,
                lowerDepthThreshold, higherDepthThreshold);
        // Order matters: the intervention must exist before analyze, calcCompressionDepth and
        // calcCompressionRate read its cycles.
        this.ccIntervention = provider.transformEventList();
        this.analyzer.analyze(ccIntervention);
        this.compressionDepth = CCCycleProvider.calcCompressionDepth(ccIntervention.getCCCycles());
        this.compressionRate = CCCycleProvider.calcCompressionRate(ccIntervention.getCCCycles());
        this.aedStartTime = CCCycleProvider.readAedStartTime(eventList, recording.getStartTime());
    }

    public RescueReportModel(Recording recording, ELeadConfiguration leadConfig,
            IImmutableSampleList2D filteredRhythms,
            IImmutableSampleList2D defiSampleData,
            IImmutableSampleList2D impedanceSampleData,
            List<IImmutableSampleList2D> trends, Collection<ISignal> trendSignals,
            IEventList eventList,
            int lowerCcRateThreshold, int higherCcRateThreshold,
            int lowerDepthThreshold, int higherDepthThreshold)
    {
        this.recording = recording;
        this.eventList = eventList;
        this.leadConfig = leadConfig;
        this.filteredRhythms = filteredRhythms;
        // Nullable arguments are wrapped so getters always return an Optional, as with the first
        // constructor.
        this.defiSampleData = defiSampleData == null ? Optional.empty() : Optional.of(defiSampleData);
        this.impedanceSampleData = impedanceSampleData == null ? Optional.empty() : Optional.of(impedanceSampleData);
        // The caller's trend list is stored as given, with no copy and no derived EtCO2 list
        // appended.
        this.trends = trends;
        this.trendSignals = Collections.unmodifiableCollection(trendSignals);

        CCCycleProvider provider = new CCCycleProvider(eventList, recording.getStartTime(),
                lowerCcRateThreshold, higherCcRateThreshold,
                lowerDepthThreshold, higherDepthThreshold);
        this.ccIntervention = provider.transformEventList();
        this.analyzer.analyze(ccIntervention);
        this.compressionDepth = CCCycleProvider.calcCompressionDepth(ccIntervention.getCCCycles());
        this.compressionRate = CCCycleProvider.calcCompressionRate(ccIntervention.getCCCycles());
        this.aedStartTime = CCCycleProvider.readAedStartTime(eventList, recording.getStartTime());
    }

    @Override public List<IImmutableSampleList2D> getTrendSampleLists() {
        return trends;
    }

    @Override public IEventList getEventList()
    {
        return eventList;
    }

    @Override
    public Recording getRecording()
    {
        return recording;
    }

    public ELeadConfiguration getLeadConfiguration()
    {
        return leadConfig;
    }

    public boolean isSimulationMode()
    {
        // Reads only the state of the first sample of the first channel and masks off its low 7
        // bits: a state of 0x80 gives true, 0x7f gives false. Null rhythm data gives false.
        return filteredRhythms != null ? (filteredRhythms.getState(0, 0) & ~0x7f) != 0 : false;
    }

    @Override
    public CCIntervention getCCIntervention()
    {
        return ccIntervention;
    }

    @Override
    public IImmutableSampleList2D getFilteredRhythmSampleList()
    {
        return filteredRhythms;
    }

    @Override
    public Optional<IImmutableSampleList2D> getDefiSampleData()
    {
        return defiSampleData;
    }

    @Override
    public Optional<IImmutableSampleList2D> getImpedanceSampleData()
    {
        return impedanceSampleData;
    }

    @Override
    public Duration getCompressionDuration()
    {
        return analyzer.getCompressionDuration();
    }

    @Override
    public Duration getNoCompressionDuration()
    {
        return analyzer.getNoCompressionDuration();
    }

    @Override
    public Duration getAdequateCompressionDuration()
    {
        return analyzer.getAdequateCompressionDuration();
    }

    @Override
    public Duration getInaccurateCompressionDuration()
    {
        return analyzer.getInaccurateCompressionDuration();
    }

    @Override
    public Duration getBadCompressionDuration()
    {
        return analyzer.getBadCompressionDuration();
    }

    @Override
    public Duration getAnalysisDuration()
    {
        return analyzer.getAnalysisDuration();
    }

    @Override
    public Duration getElectrodeDisconnectedDuration()
    {
        return analyzer.getElectrodeDisconnectedDuration();
    }

    @Override
    public Duration getTotalDuration()
    {
        // A null or empty event list yields zero before the event lookups below run.
        if(eventList == null || eventList.isEmpty()) {
            return Duration.ZERO;
        }

        Event startEvent = eventList.getSingleEvent(EEventType.START_RECORD);
        Event endEvent = eventList.getSingleEvent(EEventType.END_RECORD);
        if(startEvent != null && endEvent != null)
        {
            // Timestamps are widened to long and subtracted as milliseconds, so START at 1000 and
            // END at 61000 give 60 seconds. If either event is missing the method falls through to
            // zero.
            return Duration.ofMillis((long)endEvent.getTimestamp() - (long)startEvent.getTimestamp());
        }

        return Duration.ZERO;
    }

    @Override
    public ZonedDateTime getAEDStartTime()
    {
        return aedStartTime;
    }

    @Override
    public Integer getShockAdvisedCount()
    {
        return analyzer.getShockAdvisedCount();
    }

    @Override
    public Integer getShockDeliveredCount()
    {
        return analyzer.getShockDeliveredCount();
    }

    @Override
    public Integer getInterruptedAnalysisCount()
    {
        return analyzer.getInterruptedAnalysisCount();
    }

    @Override
    public Double getCompressionFactor()
    {
        return analyzer.getCompressionFactor();
    }

    @Override
    public Double getNoCompressionFactor()
    {
        return analyzer.getNoCompressionFactor();
    }

    @Override
    public Double getElectrodeDisconnectedFactor()
    {
        return analyzer.getElectrodeDisconnectedFactor();
    }

    @Override
    public Integer getCompressionDepth()
    {
        return compressionDepth;
    }

    @Override
    public Integer getCompressionRate()
    {
        return compressionRate;
    }

    @Override public Collection<ISignal> getTrendSignals() {
        return trendSignals;
    }
}

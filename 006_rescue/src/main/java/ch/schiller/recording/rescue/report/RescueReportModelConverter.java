/*
 * Turns the UI's rescue model into a RescueReportModel for report generation. convert loads the
 * recording, chooses which rhythm data to hand over and passes the current compression thresholds
 * held in four JavaFX properties. The thresholds are read at each convert call, so changing one
 * affects only models converted afterwards.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.AbstractReportModelConverter;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.ui.IRescueModel;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class RescueReportModelConverter extends AbstractReportModelConverter<IRescueModel, IRescueReportModel> {
    /**
     * Default thresholds are rate 90 to 120 and depth 40 to 60; convert passes them as lower rate,
     * higher rate, lower depth, higher depth, the order the RescueReportModel constructor expects.
     */
    private final ObjectProperty<Integer> minCompRateThreshold = new SimpleObjectProperty<>(90);
    private final ObjectProperty<Integer> maxCompRateThreshold = new SimpleObjectProperty<>(120);
    private final ObjectProperty<Integer> minCompDepthThreshold = new SimpleObjectProperty<>(40);
    private final ObjectProperty<Integer> maxCompDepthThreshold = new SimpleObjectProperty<>(60);

    public ObjectProperty<Integer> minCompRateThresholdProperty() {
        return minCompRateThreshold;
    }

    public ObjectProperty<Integer> maxCompRateThresholdProperty() {
        return maxCompRateThreshold;
    }

    public ObjectProperty<Integer> minCompDepthThresholdProperty() {
        return minCompDepthThreshold;
    }

    public ObjectProperty<Integer> maxCompDepthThresholdProperty() {
        return maxCompDepthThreshold;
    }

    @Override
    public IRescueReportModel convert(IRescueModel uiModel)
    {
        Recording recording = loadRecording(uiModel);
        ELeadConfiguration leadConfig = uiModel.leadConfigProperty().get();
        IImmutableSampleList2D filteredRhythms;
        // Without raw rhythm data no ECG list is passed, and the report model then reports
        // isSimulationMode as false.
        if(uiModel.rhythmSampleDataProperty().get() == null) {
            filteredRhythms = null;
        }
        else if(uiModel.rhythmSampleDataFilteredBinding().get()) {
            filteredRhythms = uiModel.filteredRhythmSampleDataProperty().get();
        }
        else {
            // filter the raw rhythm data on demand
            filteredRhythms = new LazyFilteredSampleList2D(uiModel.rhythmSampleDataProperty().get(),
                    recording,
                    uiModel.powerlineFilterProperty().get(),
                    uiModel.displayFilterProperty().get());
        }


        // Each threshold property is unboxed to int here, so a property set to null throws
        // NullPointerException; null defi or impedance lists are wrapped into empty Optionals by
        // the constructor.
        return new RescueReportModel(recording,
                leadConfig,
                filteredRhythms,
                uiModel.defiSampleDataProperty().get(),
                uiModel.impedanceSampleDataProperty().get(),
                uiModel.getTrendDataLists(), uiModel.getTrendSignals(),
                uiModel.latestEventListProperty().get(),
                minCompRateThreshold.get(), maxCompRateThreshold.get(),
                minCompDepthThreshold.get(), maxCompDepthThreshold.get());
    }
}

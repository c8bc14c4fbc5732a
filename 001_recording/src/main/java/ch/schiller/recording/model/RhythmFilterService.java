/*
 * Runs the combined application filter over a 2D sample list on a background thread, through the
 * JavaFX Service and Task pair. Callers set the five input properties and then start or restart
 * the service. createTask copies the current property values into a new RhythmFilterTask, so
 * changing a property mid-run only affects the next run. The task's result, which may be null,
 * becomes the service value.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.filter.combined.CombinedApplicationFilter;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class RhythmFilterService extends Service<IImmutableSampleList2D> {

    private final ObjectProperty<IImmutableSampleList2D> rawSampleList = new SimpleObjectProperty<>();
    private final ObjectProperty<ERecordingType>         recordingType = new SimpleObjectProperty<>();
    private final StringProperty                         deviceModel   = new SimpleStringProperty();
    private final ObjectProperty<EPowerlineFilter>       powerlineFilter = new SimpleObjectProperty<>();
    private final ObjectProperty<EApplicableFilter>      displayFilter = new SimpleObjectProperty<>();

    public ObjectProperty<IImmutableSampleList2D> rawSampleListProperty() {
        return rawSampleList;
    }

    public ObjectProperty<ERecordingType> recordingTypeProperty() {
        return recordingType;
    }

    public StringProperty deviceModelProperty() {
        return deviceModel;
    }

    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return powerlineFilter;
    }

    public ObjectProperty<EApplicableFilter> displayFilterProperty() {
        return displayFilter;
    }

    @Override
    protected Task<IImmutableSampleList2D> createTask() {
        // The Service calls this on each start or restart. recordingType, powerlineFilter and
        // displayFilter must be non-null at that moment, or the task constructor throws
        // NullPointerException. A null sample list or device model is passed through unchecked.
        return new RhythmFilterTask(rawSampleList.get(), recordingType.get(), deviceModel.get(), powerlineFilter.get(), displayFilter.get());
    }

    /**
     * Holds its own copies of the inputs, so the background call never reads the service's
     * properties.
     */
    private static final class RhythmFilterTask extends Task<IImmutableSampleList2D> {

        private static final Logger LOG = LoggerFactory.getLogger(RhythmFilterTask.class);
        private final IImmutableSampleList2D rawSampleList;
        private final ERecordingType         recordingType;
        private final String                 deviceModel;
        private final EPowerlineFilter       powerlineFilter;
        private final EApplicableFilter      displayFilter;

        public RhythmFilterTask(final IImmutableSampleList2D rawSampleList,  final ERecordingType recordingType, final String deviceModel, final EPowerlineFilter powerlineFilter, final EApplicableFilter displayFilter) {
            this.rawSampleList = rawSampleList;
            // These checks run on the thread that creates the task, so missing inputs fail when
            // the service starts rather than inside the background call.
            this.recordingType = Objects.requireNonNull(recordingType);
            this.deviceModel   = deviceModel;
            this.powerlineFilter = Objects.requireNonNull(powerlineFilter);
            this.displayFilter   = Objects.requireNonNull(displayFilter);
        }

        @Override
        protected IImmutableSampleList2D call() {
            final long start = System.currentTimeMillis();
            // With no samples there is nothing to filter, so the task succeeds with a null value
            // instead of failing.
            if (this.rawSampleList == null) {
                return null;
            }
            // A new filter instance is built for every run, so no filter state carries over
            // between runs.
            final CombinedApplicationFilter applicationFilter = new CombinedApplicationFilter();
            final IImmutableSampleList2D result = applicationFilter.process(this.rawSampleList, this.recordingType, this.deviceModel, this.powerlineFilter, this.displayFilter);
            final long end = System.currentTimeMillis();
            // The elapsed time is end minus start, so a start of 1000 ms and an end of 1042 ms
            // logs "took: 42 ms". The sample count comes from the raw list, not from the filtered
            // result.
            LOG.debug("Filtering wavedata ({} samples) for recordingType {} took: {} ms", this.rawSampleList.getSampleCount(), this.recordingType, end - start);
            return result;
        }
    }
}

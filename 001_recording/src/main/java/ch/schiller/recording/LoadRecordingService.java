/*
 * Loads the data of a Recording on a background JavaFX task. Callers set the recording and
 * optionally the validation strength (Weak by default), then start the service. The task hands
 * these, with the recording types fixed at construction, to a RecordingLoader and returns what it
 * loads.
 */
package ch.schiller.recording;

import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

/**
 * Service that handles loading a {@link RecordingData} from a {@link Recording}.
 */
public final class LoadRecordingService extends Service<RecordingData> {
    private final ObjectProperty<Recording> recording = new SimpleObjectProperty<>();
    private final ObjectProperty<EValidationStrength> validationStrength =
            new SimpleObjectProperty<>(EValidationStrength.Weak);
    private final Set<ERecordingType> supportedRecordingTypes;

    public LoadRecordingService(ERecordingType supportedRecordingType, ERecordingType... supportedRecordingTypes) {
        // The first argument makes at least one supported type mandatory; EnumSet.of merges it
        // with the rest and drops duplicates.
        this.supportedRecordingTypes = EnumSet.of(supportedRecordingType, supportedRecordingTypes);
    }

    public void setRecording(Recording recording) {
        this.recording.set(recording);
    }

    public ObjectProperty<Recording> recordingProperty() {
        return recording;
    }

    /**
     * Set the strength for validation.
     */
    public void setValidationStrength(EValidationStrength validationStrength) {
        this.validationStrength.set(validationStrength);
    }

    @Override
    protected Task<RecordingData> createTask() {
        // The current values are read once here, so changing the recording or strength while a
        // task runs affects only the next start.
        return new LoadRecordingTask(validationStrength.get(), supportedRecordingTypes, recording.get());
    }

    private static final class LoadRecordingTask extends Task<RecordingData> {
        private final EValidationStrength validationStrength;
        private final Set<ERecordingType> supportedRecordingTypes;
        private final Recording recording;

        public LoadRecordingTask(EValidationStrength validationStrength,
                                 Set<ERecordingType> supportedRecordingTypes,
                                 Recording recording) {
            this.validationStrength = validationStrength;
            this.supportedRecordingTypes = supportedRecordingTypes;
            // Starting the service without a recording fails here, when the task is created,
            // rather than inside the background call.
            this.recording = Objects.requireNonNull(recording);
        }

        @Override
        protected RecordingData call() throws Exception {
            final RecordingLoader recordingLoader =
                    new RecordingLoader(validationStrength, supportedRecordingTypes, recording);
            // A new loader is made per run, so no loader state is shared between successive loads.
            return recordingLoader.load();
        }
    }
}

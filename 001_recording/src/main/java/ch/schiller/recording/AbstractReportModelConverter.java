/*
 * Base for building a report data model from a UI model that is at once a recording, visit and
 * patient model. Subclasses implement convert and call loadRecording to obtain a Recording. That
 * call goes through a replaceable function, which by default assembles a new Recording, Visit and
 * Patient from the model. withLoadRecordingFunction swaps that function and returns the converter
 * for chaining.
 */
package ch.schiller.recording;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.reporting.IReportDataModel;

import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Abstract base class for converters that create the data model needed for creating a report from
 * the {@link ch.schiller.recording.model.IRecordingModel}.
 *
 * @param <UM> The type of the {@link ch.schiller.recording.model.IRecordingModel} from which the report model is
 *             created
 * @param <RM> The type of the report model
 */
public abstract class AbstractReportModelConverter<UM extends IRecordingModel & IVisitModel & IPatientModel,
        RM extends IReportDataModel> {
    /**
     * The recording loader, by default creates a Recording data object that contains the fully loaded data
     */
    private Function<UM, Recording> loadRecordingFunction = createLoadRecordingFunction();

    /**
     * Set the function that is used in <code>loadRecording()</code>.
     *
     * @param loadRecordingFunction Function that determines if the Recording has to be loaded or can be taken directly
     *                              from the report model
     */
    public final AbstractReportModelConverter withLoadRecordingFunction(
            @Nonnull Function<UM, Recording> loadRecordingFunction) {
        // A null function is rejected here, so loadRecording never has to check for one.
        Objects.requireNonNull(loadRecordingFunction, "The load recording function must not be null");
        this.loadRecordingFunction = loadRecordingFunction;
        return this;
    }

    /**
     * Method that must be implemented by subclasses to create the report data model from the recording data model
     */
    public abstract RM convert(UM dataModel);

    /**
     * Method for retrieving the recording data using the configured load recording function
     */
    protected final Recording loadRecording(UM dataModel) {
        // Uses whichever function was set last; without a call to withLoadRecordingFunction this
        // is the default built at construction.
        return loadRecordingFunction.apply(dataModel);
    }

    /**
     * Creates the default function used by loadRecording, which builds the Recording together with its Visit and
     * Patient from the data model
     */
    private Function<UM, Recording> createLoadRecordingFunction() {
        // Each call builds fresh objects: the Recording is added to a new Visit and that Visit to
        // a new Patient, so the returned Recording carries visit and patient links filled from the
        // same model.
        return dataModel -> {
            final Recording recording = dataModel.fillRecordingDataWithModel(new Recording());
            final Visit visit = dataModel.fillVisitDataWithModel(new Visit());
            visit.addRecording(recording);
            final Patient patient = dataModel.fillPatientDataWithModel(new Patient());
            patient.addVisit(visit);
            return recording;
        };
    }
}

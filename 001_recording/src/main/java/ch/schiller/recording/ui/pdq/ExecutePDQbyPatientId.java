/*
 * Runs a patient demographics query by patient id in the background and loads the patient it finds
 * into the patient and recording models. A call to execute sets the id on the service, restarts it
 * and shows a progress dialog bound to it. Handlers registered in the constructor run on the FX
 * application thread. A found patient fills the models and sets the shared mode to PDQByPatientId.
 * An empty result opens a not-found confirmation, and a failure is logged and shown as an error
 * dialog.
 */
package ch.schiller.recording.ui.pdq;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.services.pdq.AbstractPdqByPatientIdService;
import ch.schiller.services.pdq.EPDQMode;
import ch.schiller.services.pdq.PdqByPatientIdService;
import ch.schiller.ui.Dialogs;

import java.util.Optional;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.ButtonBar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutePDQbyPatientId {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutePDQbyPatientId.class);

    /**
     * Background query service, created by default or injected, with its completion handlers
     * attached once at construction.
     */
    private final AbstractPdqByPatientIdService pdqByPatientService;

    private final IPatientModel patientModel;

    private final IRecordingModel recordingModel;

    /**
     * Shared mode property: set after a successful fill, cleared to null from the not-found
     * dialog.
     */
    private final ObjectProperty<EPDQMode> pdqModeProperty;

    /**
     * False by default. When true, a random UUID replaces the fetched patient's id before the
     * model is filled.
     */
    private final BooleanProperty generateNewUUID = new SimpleBooleanProperty();

    public ExecutePDQbyPatientId(final IPatientModel patientModel,
            final IRecordingModel recordingModel,
            final ObjectProperty<EPDQMode> pdqModeProperty) {
        this(new PdqByPatientIdService(), patientModel, recordingModel, pdqModeProperty);
    }

    public ExecutePDQbyPatientId(final AbstractPdqByPatientIdService pdqService,
            final IPatientModel patientModel,
            final IRecordingModel recordingModel,
            final ObjectProperty<EPDQMode> pdqModeProperty) {
        this.patientModel = patientModel;
        this.recordingModel = recordingModel;
        this.pdqModeProperty = pdqModeProperty;
        this.pdqByPatientService = pdqService;

        // The result is read as an Optional of Patient, and empty means no match.
        // Platform.runLater keeps the model and dialog work on the FX application thread.
        this.pdqByPatientService.setOnSucceeded(e -> Platform.runLater(
                () -> handlePdqSuccess((Optional<Patient>) pdqByPatientService.getValue())));
        this.pdqByPatientService.setOnFailed(e -> Platform.runLater(
                () -> showPdqErrorMessage(pdqByPatientService.getException())));
    }


    public ReadOnlyBooleanProperty runningProperty() {
        return pdqByPatientService.runningProperty();
    }

    public BooleanProperty generateNewUUIDProperty() {
        return generateNewUUID;
    }


    /**
     * Execute PDQ for given PatientId.
     * @param patientId Patient id to receive patient data for.
     */
    public void execute(final String patientId) {
        // The patient id must be set before restart, or the run would query the previous id.
        pdqByPatientService.setPatientId(patientId);
        pdqByPatientService.restart();
        Dialogs.showProgress(pdqByPatientService, true, "PDQByPatientIdDialog");
    }

    private void handlePdqSuccess(final Optional<Patient> optionalPatient) {
        if (optionalPatient.isPresent()) {
            Patient patient = optionalPatient.get();
            if (generateNewUUID.get()) {
                // Only the patient id is regenerated, because this query has no visit to renumber.
                patient.setId(UUID.randomUUID().toString());
            }
            patientModel.fillModelWithPatientData(patient);
            // Pacemaker, height and weight are copied into the recording model separately from the
            // patient model fill.
            recordingModel.recordingPacemakerProperty().set(patient.getPacemaker());
            recordingModel.recordingHeightProperty().set(patient.getHeight());
            recordingModel.recordingWeightProperty().set(patient.getWeight());
            // The mode is set last, after the models are filled.
            pdqModeProperty.set(EPDQMode.PDQByPatientId);
        } else {
            showPatientNotFoundMessage();
        }
    }

    private void showPatientNotFoundMessage() {
        Dialogs.showConfirmation(
                I18N.translate(ExecutePDQbyPatientId.class, "pdqbypatientidhandler.nopatientfound.dialog.title"),
                I18N.translate(ExecutePDQbyPatientId.class, "pdqbypatientidhandler.nopatientfound.dialog.text"),
                "PatientNotFoundErrorDialog")
                .ifPresent(response -> {
                    // YES keeps the entered patient id and only leaves PDQ mode. NO also clears
                    // the patient id. Other buttons or a dismissed dialog leave the state
                    // unchanged.
                    if (response.getButtonData() == ButtonBar.ButtonData.YES) {
                        pdqModeProperty.set(null);
                    } else if (response.getButtonData() == ButtonBar.ButtonData.NO) {
                        patientModel.patientIdProperty().set(null);
                        pdqModeProperty.set(null);
                    }
                });
    }

    private void showPdqErrorMessage(final Throwable exception) {
        // The exception goes only to the log. The dialog text is a fixed translated message.
        LOG.error("Error in PDQ by PatientId", exception);
        Dialogs.showError(
                I18N.translate(ExecutePDQbyPatientId.class, "pdqbypatientidhandler.exception.dialog.title"),
                I18N.translate(ExecutePDQbyPatientId.class, "pdqbypatientidhandler.exception.dialog.text"),
                "PdqErrorDialog");
    }
}

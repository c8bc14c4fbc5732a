/*
 * Runs a patient demographics query by visit id in the background and copies the result into the
 * patient, visit and recording models. A caller calls execute with an id. The injected service
 * does the query while a progress dialog follows it. The service's succeeded and failed handlers
 * then run on the FX application thread. A found visit fills the models and sets the shared PDQ
 * mode. An empty result asks the user how to continue, and a failure is logged and reported in a
 * dialog.
 */
package ch.schiller.recording.ui.pdq;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.services.pdq.AbstractPdqByVisitIdService;
import ch.schiller.services.pdq.EPDQMode;
import ch.schiller.services.pdq.PdqByVisitIdService;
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

public class ExecutePDQByVisitId {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutePDQByVisitId.class);

    /**
     * Query service. Its succeeded and failed handlers are wired once in the constructor, so every
     * call to execute reuses them.
     */
    private final AbstractPdqByVisitIdService pdqByVisitService;

    private final IPatientModel patientModel;

    private final IVisitModel visitModel;

    private final IRecordingModel recordingModel;

    /**
     * Mode shared with the caller: set to PDQByVisitId after a successful fill, reset to null from
     * the not-found dialog.
     */
    private final ObjectProperty<EPDQMode> pdqModeProperty;

    /**
     * False by default. When true, the fetched visit and its patient get fresh random UUIDs before
     * reaching the models.
     */
    private final BooleanProperty generateNewUUID = new SimpleBooleanProperty();

    public ExecutePDQByVisitId(final IPatientModel patientModel,
            final IVisitModel visitModel,
            final IRecordingModel recordingModel,
            final ObjectProperty<EPDQMode> pdqModeProperty) {
        this(new PdqByVisitIdService(), patientModel, visitModel, recordingModel, pdqModeProperty);
    }

    public ExecutePDQByVisitId(final AbstractPdqByVisitIdService pdqService,
            final IPatientModel patientModel,
            final IVisitModel visitModel,
            final IRecordingModel recordingModel,
            final ObjectProperty<EPDQMode> pdqModeProperty) {
        this.patientModel = patientModel;
        this.visitModel = visitModel;
        this.recordingModel = recordingModel;
        this.pdqModeProperty = pdqModeProperty;
        this.pdqByVisitService = pdqService;

        // Both handlers go through Platform.runLater so that model and dialog updates happen on
        // the FX application thread. The service value is treated as an Optional of Visit, and an
        // empty Optional means the query completed without a match.
        this.pdqByVisitService.setOnSucceeded(e -> Platform.runLater(
                () -> handlePdqSuccess((Optional<Visit>) pdqByVisitService.getValue())));
        this.pdqByVisitService.setOnFailed(e -> Platform.runLater(
                () -> showPdqErrorMessage(pdqByVisitService.getException())));
    }


    public ReadOnlyBooleanProperty runningProperty() {
        return pdqByVisitService.runningProperty();
    }

    public BooleanProperty generateNewUUIDProperty() {
        return generateNewUUID;
    }


    /**
     * Execute PDQ for given VisitId.
     * @param visitId Visit id to receive patient data for.
     */
    public void execute(final String visitId) {
        // The id is set before restart so that the new run queries it. The progress dialog is then
        // given the running service to follow.
        pdqByVisitService.setVisitId(visitId);
        pdqByVisitService.restart();
        Dialogs.showProgress(pdqByVisitService, true, "PDQByVisitIdDialog");
    }

    private void handlePdqSuccess(final Optional<Visit> optionalVisit) {
        if (optionalVisit.isPresent()) {
            Visit visit = optionalVisit.get();
            if (generateNewUUID.get()) {
                // Both ids are replaced, so neither the visit model nor the patient model keeps an
                // id taken from the query result.
                visit.setId(UUID.randomUUID().toString());
                visit.getPatient().setId(UUID.randomUUID().toString());
            }
            patientModel.fillModelWithPatientData(visit.getPatient());
            visitModel.fillModelWithVisitData(visit);
            recordingModel.recordingPacemakerProperty().set(visit.getPatient().getPacemaker());
            recordingModel.recordingHeightProperty().set(visit.getPatient().getHeight());
            recordingModel.recordingWeightProperty().set(visit.getPatient().getWeight());
            // The mode is set only after all three models hold the new data.
            pdqModeProperty.set(EPDQMode.PDQByVisitId);
        } else {
            showVisitNotFoundMessage();
        }
    }

    private void showVisitNotFoundMessage() {
        Dialogs.showConfirmation(
                I18N.translate(ExecutePDQByVisitId.class, "pdqbyvisitidhandler.novisitfound.dialog.title"),
                I18N.translate(ExecutePDQByVisitId.class, "pdqbyvisitidhandler.novisitfound.dialog.text"),
                "ConfirmNoVisitFoundDialog")
                .ifPresent(response -> {
                    // YES only leaves PDQ mode and keeps the typed visit id. NO also clears the
                    // visit id. Any other button, or no answer, changes nothing.
                    if (response.getButtonData() == ButtonBar.ButtonData.YES) {
                        pdqModeProperty.set(null);
                    } else if (response.getButtonData() == ButtonBar.ButtonData.NO) {
                        visitModel.visitIdProperty().set(null);
                        pdqModeProperty.set(null);
                    }
                });
    }

    private void showPdqErrorMessage(final Throwable exception) {
        // The cause goes to the log only. The translated dialog shows a fixed message.
        LOG.error("Error in PDQ by VisitId", exception);
        Dialogs.showError(
                I18N.translate(ExecutePDQByVisitId.class, "pdqbyvisitidhandler.exception.dialog.title"),
                I18N.translate(ExecutePDQByVisitId.class, "pdqbyvisitidhandler.exception.dialog.text"),
                "PdqByVisitIdErrorDialog");
    }
}

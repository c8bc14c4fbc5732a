/*
 * Checks which mandatory patient-entry fields the checker reports as empty for a PdfModel, both in
 * the full check and in the patient-only check.
 */
package ch.schiller.recording.ui;

import static ch.schiller.recording.ui.EMandatoryRecordingField.AcquiringTechnician;
import static ch.schiller.recording.ui.EMandatoryRecordingField.DateOfBirth;
import static ch.schiller.recording.ui.EMandatoryRecordingField.Gender;
import static ch.schiller.recording.ui.EMandatoryRecordingField.Lastname;
import static ch.schiller.recording.ui.EMandatoryRecordingField.PatientId;
import static ch.schiller.recording.ui.EMandatoryRecordingField.VisitId;
import static ch.schiller.recording.ui.EMandatoryRecordingField.Weight;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.recording.model.PdfModel;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The mandatory-field check of the patient entry. */
class RecorderMandatoryFieldCheckerTest {

    private final RecorderMandatoryFieldChecker checker = new RecorderMandatoryFieldChecker();
    private final PdfModel model = new PdfModel();

    @Test
    void reportsTheEmptyFieldsInDeclarationOrder() {
        model.lastnameProperty().set("Muster");
        // A value of only whitespace counts as empty, so VisitId is reported.
        model.visitIdProperty().set("  ");
        List<EMandatoryRecordingField> wanted = List.of(AcquiringTechnician, VisitId, Weight, Lastname, Gender, PatientId);
        // The result comes in a fixed order independent of the wanted list, and the filled
        // Lastname is left out.
        assertEquals(List.of(PatientId, Gender, Weight, VisitId, AcquiringTechnician), checker.checkModel(wanted, model));
    }

    @Test
    void filledFieldsPassAndThePatientCheckIgnoresOtherGroups() {
        model.patientIdProperty().set("P-7");
        model.genderProperty().set(EGender.Female);
        model.dateOfBirthProperty().set(LocalDate.of(1960, 2, 29));
        model.recordingWeightProperty().set(60000);
        assertEquals(List.of(), checker.checkModel(List.of(PatientId, Gender, DateOfBirth, Weight), model));
        // The patient check reports only patient fields: VisitId and AcquiringTechnician are
        // ignored although they are empty.
        assertEquals(List.of(Lastname), checker.checkPatientModel(List.of(Lastname, VisitId, AcquiringTechnician), model));
    }
}

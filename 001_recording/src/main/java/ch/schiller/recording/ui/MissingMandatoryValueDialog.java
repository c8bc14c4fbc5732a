/*
 * A Yes/No confirmation dialog that warns that mandatory recording fields are missing. It inserts
 * the translated name of each missing field, one per line, into a translated message and adds Yes
 * and No buttons.
 */
package ch.schiller.recording.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ui.FTDialog;

import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class MissingMandatoryValueDialog extends FTDialog {

    public MissingMandatoryValueDialog(List<EMandatoryRecordingField> missingFields) {
        super(I18N.translate(MissingMandatoryValueDialog.class,
                "MissingMandatoryValueDialog.IncompletePatientData.Dialog.Title"),
                null, Alert.AlertType.CONFIRMATION, "ConfirmIncompletePatientDataExerciseDialog");
        // Each field name is preceded by a newline, and one newline is added at the end. Fields A
        // and B give "\nA\nB\n", and an empty list gives "\n".
        StringBuffer fieldsString = new StringBuffer();
        for (EMandatoryRecordingField field : missingFields) {
            fieldsString.append('\n');
            fieldsString.append(EnumTranslator.translate(field));
        }
        fieldsString.append('\n');
        setContentText(I18N.translate(MissingMandatoryValueDialog.class,
                "MissingMandatoryValueDialog.IncompletePatientData.Dialog.Message",
                fieldsString));
        addButton(ButtonType.YES, "YesButton");
        addButton(ButtonType.NO, "NoButton");
    }
}

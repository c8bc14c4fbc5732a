/*
 * Adds a sidebar action that opens a modal dialog asking for a rating from 1 to 20. If the user
 * confirms with OK, a BorgEvent holding that rating is added to the acquisition model. The event
 * time comes from the supplier given to the constructor and is read when the dialog opens.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.event.BorgEvent;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconView;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.FTDialog;
import ch.schiller.ui.workflow.ActivityAction;

import java.math.BigDecimal;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.controlsfx.validation.ValidationSupport;

public final class BorgEventAction extends ActivityAction {
  private static final String KEY = "BorgEventAction";
  private final ExerciseEcgAcquireModel dataModel;
  /**
   * Read once per dialog, before it is shown, so the event is stamped with the opening time rather
   * than the moment OK is pressed.
   */
  private final Supplier<Integer> eventTimeSupplier;

  public BorgEventAction(final ExerciseEcgAcquireModel dataModel, final Supplier<Integer> eventTimeSupplier) {
    super(
        KEY,
        I18N.translate(BorgEventAction.class, "BorgEventAction.RPE"),
        SchillerIconViewFactory.createGlyph(ESchillerIcon.PATIENT_RPE));
    this.dataModel = dataModel;
    this.eventTimeSupplier = eventTimeSupplier;
    getStyleClass().add("borg-event-action");
    getStyleClass().add("navigation-action");
    setEventHandler(this::showDialog);
  }

  private void showDialog(final ActionEvent ae) {
    final FTDialog dialog =
        new FTDialog(I18N.translate(BorgEventAction.class, "BorgEventAction.Dialog.Title"),
            null, new SchillerIconView(ESchillerIcon.PATIENT_RPE), "BorgEventDialog");
    final int timeStamp = eventTimeSupplier.get();
    final Label label = new Label(I18N.translate(BorgEventAction.class, "BorgEventAction.Dialog.RPE"));
    final NumberTextField textField = new NumberTextField(new ValidationSupport(), false);
    // The field accepts only values from 1 to 20.
    textField.lowerLimitProperty().set(BigDecimal.ONE);
    textField.upperLimitProperty().set(BigDecimal.valueOf(20));
    GridPane.setHgrow(textField, Priority.ALWAYS);
    // Focus is requested after showing, so the user can type at once.
    dialog.setOnShown(event -> textField.requestFocus());
    label.setLabelFor(textField);

    label.getStyleClass().add("input-label");
    textField.getStyleClass().add("input-field");
    final GridPane grid = new GridPane();
    grid.getStyleClass().add("gridpane");
    grid.addRow(0, label, textField);
    dialog.getDialogPane().setContent(grid);
    dialog.getDialogPane().getStyleClass().add("borg-event-dialog");
    final ButtonType okButton =
        new ButtonType(I18N.translate(BorgEventAction.class, "BorgEventAction.Dialog.OkButton.Text"),
            ButtonBar.ButtonData.OK_DONE);
    final ButtonType cancelButton =
        new ButtonType(I18N.translate(BorgEventAction.class, "BorgEventAction.Dialog.CancelButton.Text"),
            ButtonBar.ButtonData.CANCEL_CLOSE);
    dialog.addButton(okButton, "OkButton");
    dialog.addButton(cancelButton, "CancelButton");
    // OK stays disabled while either the raw text or the validated text is empty, so the parse
    // below gets a non-empty validated value.
    dialog.getDialogPane().lookupButton(okButton).disableProperty()
        .bind(textField.validatedTextProperty().isEmpty().or(textField.textProperty().isEmpty()));
    // Blocks until the dialog closes; cancelling or closing it any other way adds no event.
    if (dialog.showAndWait()
        .filter(b -> b == okButton)
        .isPresent()) {
      // An entry of 13 becomes a BorgEvent with the stored time stamp, rating 13 as a short, and
      // null as the third argument.
      dataModel.addEvent(new BorgEvent(timeStamp, Short.parseShort(textField.validatedTextProperty().get()), null));
    }
  }
}

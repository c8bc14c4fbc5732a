/*
 * Header row shown above a bike protocol's step table: a generate button, then column titles for
 * phase, duration, load and NIBP trigger, and an empty last column. The button's disabled state
 * and the load title are bound to the observed protocol. The button icon is bound to the ramp
 * flag. All three follow later changes without the caller refreshing the header. Pressing the
 * button runs the handler passed in.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.UIUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/** UI Header for the bike protocol. */
public final class BikeProtocolHeader extends GridPane {


  public BikeProtocolHeader(final EventHandler<ActionEvent> generateProtocols,
      final ReadOnlyObjectProperty<CustomExerciseProtocol> protocol,
      final ReadOnlyBooleanProperty hasRamp) {
    getStyleClass().add("protocol-header");

    Button generateButton = new Button(null, null);
    generateButton.setOnAction(generateProtocols);
    // Disabled when no protocol is selected or the selected one is a default protocol; the binding
    // recomputes whenever the protocol property changes.
    generateButton.disableProperty().bind((ObservableValue<? extends Boolean>) Bindings
            .createBooleanBinding(() -> protocol.get() == null || protocol.get().isDefault(), protocol));
    // Both glyphs are created once here and swapped by the binding: the ramp icon while hasRamp is
    // true, the step icon otherwise.
    generateButton.graphicProperty().bind(
            Bindings.when(hasRamp)
                    .then(SchillerIconViewFactory.createGlyph(ESchillerIcon.STEPPROTOCOL_RAMP))
                    .otherwise(SchillerIconViewFactory.createGlyph(ESchillerIcon.STEPPROTOCOL_STEP)));

    Label loadLabel = new Label();
    // Recomputed on every protocol change; a null protocol falls back to the plain load title.
    loadLabel.textProperty().bind((ObservableValue<? extends String>) Bindings
            .createStringBinding(() -> {
              if (protocol.get() != null && protocol.get().isLoadWeight()) {
                return I18N.translate(BikeProtocolHeader.class,
                        "settings.recording.exerciseecg.protocols.protocoleditor.header.loadweight");
              } else {
                return I18N.translate(BikeProtocolHeader.class,
                        "settings.recording.exerciseecg.protocols.protocoleditor.header.load");
              }
            }, protocol));

    add(generateButton,
            0, 0);
    add(new Label(I18N.translate(BikeProtocolHeader.class,
            "settings.recording.exerciseecg.protocols.protocoleditor.header.phase")),
            1, 0);
    add(new Label(I18N.translate(BikeProtocolHeader.class,
            "settings.recording.exerciseecg.protocols.protocoleditor.header.duration")),
            2, 0);
    add(loadLabel,
            3, 0);
    add(new Label(I18N.translate(BikeProtocolHeader.class,
            "settings.recording.exerciseecg.protocols.protocoleditor.header.TriggerNIBP")),
            4, 0);
    add(new Label(),
            5, 0);

    // Six constraints, one for each column added above, applied in column order.
    getColumnConstraints().addAll(UIUtils.newColConstraint(10),
            UIUtils.newColConstraint(30),
            UIUtils.newColConstraint(25),
            UIUtils.newColConstraint(25),
            UIUtils.newColConstraint(13),
            UIUtils.newColConstraint(1));
  }
}

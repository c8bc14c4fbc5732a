/*
 * Builds the column header row of the treadmill protocol editor as a seven-column grid. The
 * constructor wires its three inputs into bindings. The generate button fires the supplied
 * handler, is disabled while the observed protocol is null or default, and shows a ramp or step
 * glyph depending on hasRamp. The speed heading is rebuilt from the speedUnit property, which
 * callers change through speedUnitProperty.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.UIUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public final class TreadmillProtocolHeader extends GridPane {
	private final ObjectProperty<ESpeed>	speedUnit;

	public TreadmillProtocolHeader(final EventHandler<ActionEvent> generateProtocols, final ReadOnlyObjectProperty<CustomExerciseProtocol> protocol,
			final ReadOnlyBooleanProperty hasRamp) {
		super();
		// Starts at kmh so the speed heading has a unit before any caller sets one; a later change
		// re-translates the heading through the binding below.
		this.speedUnit = new SimpleObjectProperty<>(ESpeed.kmh);
		this.getStyleClass().add("protocol-header");

		final Button generateButton = new Button(null, null);
		generateButton.setOnAction(generateProtocols);
		// Re-evaluated whenever protocol changes; the null check comes first, so isDefault is only
		// called on a present protocol.
		generateButton.disableProperty()
				.bind(Bindings.createBooleanBinding(() -> protocol.get() == null || protocol.get().isDefault(), protocol));
		// Both glyphs are created once here; the binding only switches between them as hasRamp
		// toggles.
		generateButton.graphicProperty()
				.bind(Bindings.when(hasRamp).then(SchillerIconViewFactory.createGlyph(ESchillerIcon.STEPPROTOCOL_RAMP))
						.otherwise(SchillerIconViewFactory.createGlyph(ESchillerIcon.STEPPROTOCOL_STEP)));

		final Label speedLabel = new Label();
		// The translated unit name is passed as an argument to the header text, so the label
		// follows speedUnit without the grid being rebuilt.
		speedLabel.textProperty()
				.bind(Bindings.createStringBinding(() -> I18N.translate(TreadmillProtocolHeader.class,
						"settings.recording.exerciseecg.protocols.protocoleditor.header.speed", EnumTranslator.translate(this.speedUnit.get())),
						this.speedUnit));

		this.add(generateButton, 0, 0);
		this.add(new Label(I18N.translate(TreadmillProtocolHeader.class, "settings.recording.exerciseecg.protocols.protocoleditor.header.phase")), 1, 0);
		this.add(new Label(I18N.translate(TreadmillProtocolHeader.class, "settings.recording.exerciseecg.protocols.protocoleditor.header.duration")), 2, 0);
		this.add(speedLabel, 3, 0);
		this.add(new Label(I18N.translate(TreadmillProtocolHeader.class, "settings.recording.exerciseecg.protocols.protocoleditor.header.elevation")), 4, 0);
		// The NIBP heading spans two columns, 5 and 6, which are the last two of the seven column
		// constraints below.
		this.add(new Label(I18N.translate(TreadmillProtocolHeader.class, "settings.recording.exerciseecg.protocols.protocoleditor.header.TriggerNIBP")), 5, 0, 2, 1);

		// Seven constraints, one for each grid column from 0 to 6; their values add up to 100
		// (8+14+16+25+25+4+8).
		this.getColumnConstraints().addAll(UIUtils.newColConstraint(8), UIUtils.newColConstraint(14), UIUtils.newColConstraint(16),
				UIUtils.newColConstraint(25), UIUtils.newColConstraint(25), UIUtils.newColConstraint(4), UIUtils.newColConstraint(8));
	}

	/**
	 * Returns the live field, so setting it here updates the speed heading at once.
	 */
	public ObjectProperty<ESpeed> speedUnitProperty() {
		return this.speedUnit;
	}
}

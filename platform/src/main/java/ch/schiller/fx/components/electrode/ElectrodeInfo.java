/*
 * Shows a row of labels, one per listed electrode position, each pairing an electrode view as
 * graphic with the position's translated placement text. Any change to the list rebuilds all
 * labels. The coding schema is not listened to here, because every view is bound to it and redraws
 * itself.
 */
package ch.schiller.fx.components.electrode;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.EElectrodeCodingSchema;
import ch.schiller.ecg.EElectrodePosition;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Tells about the listed electrodes: each as it looks in the coding schema, with where it is placed. Hidden
 * while the list is empty. Style class {@code electrode-info}.
 */
public class ElectrodeInfo extends HBox {

    private final ObservableList<EElectrodePosition> electrodePositions = FXCollections.observableArrayList();
    private final ObjectProperty<EElectrodeCodingSchema> codingSchema =
            new SimpleObjectProperty<>(this, "codingSchema", EElectrodeCodingSchema.IEC);

    public ElectrodeInfo() {
        super(12);
        getStyleClass().add("electrode-info");
        setAlignment(Pos.CENTER);
        // The box keeps its preferred size instead of stretching to fill its parent.
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        electrodePositions.addListener((InvalidationListener) o -> update());
        update();
    }

    public ObservableList<EElectrodePosition> getElectrodePositions() {
        return electrodePositions;
    }

    public ObjectProperty<EElectrodeCodingSchema> codingSchemaProperty() {
        return codingSchema;
    }

    private void update() {
        getChildren().clear();
        for (EElectrodePosition position : electrodePositions) {
            ElectrodeView view = new ElectrodeView(position, codingSchema.get());
            view.codingSchemaProperty().bind(codingSchema);
            // The text key is ElectrodeInfo. followed by the position name, so each position needs
            // its own translation entry.
            Label place = new Label(I18N.translate(ElectrodeInfo.class, "ElectrodeInfo." + position.name()), view);
            place.getStyleClass().add("electrode-place");
            getChildren().add(place);
        }
        // Only visibility changes, so an empty box still takes up its layout space.
        setVisible(!electrodePositions.isEmpty());
    }
}

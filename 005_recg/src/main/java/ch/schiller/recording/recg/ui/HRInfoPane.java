/*
 * Shows the heart rate from the inherited measurement set as one large label, with a bpm image
 * beside it. The label is kept vertically centered between two growing fillers. A string binding
 * recomputes the text each time the measurement set property is replaced.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class HRInfoPane extends MeasurementInfoPane
{
    public HRInfoPane()
    {
        super(1);
        this.setTitle(I18N.translate(HRInfoPane.class, "HRInfoPane.Title"));
        // The fillers in rows 1 and 3 always grow vertically, so the extra height is split between
        // them and the value row stays in the middle.
        this.add(this.createVerticalFiller(), 0, 1);

        Label hrLabel = new Label();
        hrLabel.getStyleClass().add("hr-value");
        hrLabel.textProperty().bind(Bindings.createStringBinding(this::getHeartRateAsString, this.measurementsProperty()));

        GridPane.setValignment(hrLabel, VPos.CENTER);
        GridPane.setHalignment(hrLabel, HPos.RIGHT);
        // The value is right-aligned and the image sits in the next column, so the number and the
        // unit image meet in the center.
        GridPane.setHgrow(hrLabel, Priority.SOMETIMES);
        this.add(hrLabel, 0, 2);

        ImageView img = new ImageView(getClass().getResource("/ch/schiller/recording/recg/ui/bpm.png").toExternalForm());
        // Bottom-left alignment puts the image at the baseline side, next to the number.
        StackPane.setAlignment(img, Pos.BOTTOM_LEFT);
        StackPane hrImage = new StackPane(img);
        hrImage.getStyleClass().add("hr-unit");
        GridPane.setValignment(hrImage, VPos.CENTER);
        GridPane.setHgrow(hrImage, Priority.SOMETIMES);
        this.add(hrImage, 1, 2);

        this.add(this.createVerticalFiller(), 0, 3);
    }

    private Node createVerticalFiller()
    {
        Region region = new Region();
        GridPane.setVgrow(region, Priority.ALWAYS);
        return region;
    }

    private String getHeartRateAsString()
    {
        // A missing set is replaced by the empty set before the lookup.
        Measurement hrMeasurement = Optional.ofNullable(this.measurementsProperty().get()).orElse(MeasurementUtils.EMPTY_SET).get(ECalculatedSignal.ETM_HR);
        // Prints the raw measurement value without a resolution conversion, unlike
        // MeasurementInfoPane's value labels; an absent measurement gives "--".
        return hrMeasurement != null ? String.valueOf(hrMeasurement.getValue()) : "--";
    }
}

/*
 * Shows a one-line summary of the ST maximum in a label whose text is recomputed whenever the
 * reference pair or the J point changes. The pair's value supplies the measurement map, which a
 * StepDataProvider searches for the ST maximum and then queries for that lead's amplitude and
 * slope, while the pair's key is a millisecond offset shown as the time.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.time.Duration;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.scene.control.Label;
import javafx.util.Pair;

import javax.annotation.Nullable;

public final class STMaxLabel extends Label {

  private final StepDataProvider stepProvider = new StepDataProvider();
  public static final String INDICATOR = "*";

  public STMaxLabel(ObjectBinding<Pair<Integer, ExerciseReference>> stMaxReference, ObjectProperty<EJPoint> jPoint) {
    setId("STMaxLabel");
    getStyleClass().add("st-max-label");
    textProperty().bind(Bindings.createStringBinding(() -> generateText(stMaxReference.get(), jPoint.get()), stMaxReference, jPoint));
  }

  @Nullable
  private String generateText(Pair<Integer, ExerciseReference> stMaxReference, EJPoint jPoint) {
    // A missing reference or a map without an ST maximum gives null text rather than a partial
    // line.
    if (stMaxReference == null) {
      return null;
    }

    Measurement stMax = stepProvider.getSTMax(stMaxReference.getValue().getMeasurementMap(), jPoint);
    if (stMax == null) {
      return null;
    }

    ISignal lead = stMax.getSignalGroup();
    String amplitude = stepProvider.getAmplitude(jPoint, lead, stMaxReference.getValue().getMeasurementMap());
    // A missing amplitude or slope becomes an empty field, so the rest of the line keeps its
    // layout.
    amplitude = (amplitude == null) ? "" : amplitude;
    String slope = stepProvider.getSlope(jPoint, lead, stMaxReference.getValue().getMeasurementMap());
    slope = (slope == null) ? "" : slope;
    // The key is read as milliseconds, e.g. 90000 becomes a 90 s Duration before formatting.
    String time = "+" + ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(stMaxReference.getKey()));

    return String.format("%s) %s (%s) %s mm | %s mV/s @ %s", INDICATOR,
        I18N.translate(STMaxLabel.class, "STMaxLabel.STMax.Text"),
        lead.getDisplayName(),
        amplitude, slope, time);
  }

}

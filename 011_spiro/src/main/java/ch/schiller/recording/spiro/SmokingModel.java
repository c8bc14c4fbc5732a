/*
 * Holds the smoking history entered for a patient as JavaFX properties. Changing the status clears
 * fields that no longer apply, a binding keeps the pack-years text current from intensity and
 * smoking years, and createSmokingEvent packs the values into a SmokingEvent for smokers and
 * former smokers only.
 */
package ch.schiller.recording.spiro;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.event.SmokingEvent;

import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class SmokingModel
        implements
        ISmokingModel {

    /**
     * Starts as Unknown so the status has a value from construction on.
     */
    private final ObjectProperty<ESmokingStatus> smokingStatus = new SimpleObjectProperty<>(ESmokingStatus.Unknown);
    private final ObjectProperty<Integer> smokingIntensity = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> smokingYears = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> nonSmokingYears = new SimpleObjectProperty<>();

    /**
     * Recomputed only when intensity or smoking years change; nonSmokingYears and the status are
     * not dependencies.
     */
    private final StringBinding packYears = Bindings
            .createStringBinding(() -> SpirometryUtils.getPackYearsAsString(smokingIntensity.get(),
                    smokingYears.get()),
                    smokingIntensity,
                    smokingYears);

    public SmokingModel() {
        // Runs after the new status is stored; FormerSmoker and any other status fall to the
        // default branch and keep every field.
        smokingStatus.addListener((obs, oldValue, newValue) -> {
            switch (newValue) {
                case Smoker:
                    nonSmokingYears.set(null);
                    break;
                case NeverSmoker:
                case Unknown:
                    smokingIntensity.set(null);
                    smokingYears.set(null);
                    nonSmokingYears.set(null);
                    break;
                default:
                    break;
            }
        });
    }

    @Override
    public ObjectProperty<ESmokingStatus> smokingStatusProperty() {
        return smokingStatus;
    }

    @Override
    public ObjectProperty<Integer> smokingIntensityProperty() {
        return smokingIntensity;
    }

    @Override
    public ObjectProperty<Double> smokingYearsProperty() {
        return smokingYears;
    }

    @Override
    public ObjectProperty<Double> nonSmokingYearsProperty() {
        return nonSmokingYears;
    }

    @Override
    public StringBinding packYearsBinding() {
        return packYears;
    }

    @Override
    public Optional<Event> createSmokingEvent() {
        // Any status other than Smoker or FormerSmoker yields an empty result, so never-smokers
        // and an unknown status produce no event.
        if (smokingStatus.get() != ESmokingStatus.Smoker && smokingStatus.get() != ESmokingStatus.FormerSmoker) {
            return Optional.empty();
        }

        // years are stored in tenths
        final short history = (short) (nonSmokingYears.get() == null ? 0 : nonSmokingYears.get().doubleValue() * 10);
        // Null counts as zero and the cast truncates: 12.37 years gives 123.7 and then 123.
        final short years = (short) (smokingYears.get() == null ? 0 : smokingYears.get().doubleValue() * 10);
        // Intensity is stored as entered, or 0 when unset.
        final short intensity = (short) (smokingIntensity.get() == null ? 0 : smokingIntensity.get());

        return Optional.of(
                new SmokingEvent(0, history, years, intensity));
    }

    /**
     * Clears the numeric fields but leaves the status unchanged, so the status listener does not
     * run.
     */
    public void reset() {
        smokingYears.set(null);
        nonSmokingYears.set(null);
        smokingIntensity.set(null);
    }

}

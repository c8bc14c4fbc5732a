/*
 * Shows three chest-pain assessment values from the inherited measurement set: whether there was a
 * prior bypass or stenting, how long the chest pain has lasted, and the ST score. A listener on
 * measurementsProperty runs updateMeasurements, which turns the raw measurements into three local
 * properties. The labels in grid rows 1 to 3 are bound to those properties through formatters, so
 * they change whenever a new set is assigned. Row 0 holds the title from the base class.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.fx.ReadOnlyStringConverter;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.util.StringConverter;

public class CCAAInfoPane extends MeasurementInfoPane
{
    /**
     * Holds the ST score after conversion (MICRO resolution value divided by 100); null when the
     * set has no ST score, which shows as "--".
     */
    private final ObjectProperty<Double> stScoreProperty = new SimpleObjectProperty<>();

    /**
     * Whole seconds taken from the chest-pain interval measurement; null when absent.
     */
    private final ObjectProperty<Duration> timeSinceChestPainStarted = new SimpleObjectProperty<>();

    /**
     * True only when the set holds a bypass/stenting measurement with a nonzero value.
     */
    private final BooleanProperty priorBypassOrStentingProperty = new SimpleBooleanProperty();

    public CCAAInfoPane()
    {
        super(1);
        this.getStyleClass().add("ccaa");

        // The listener fires only on later changes, so the explicit call on the next line fills
        // the properties from whatever set is already present.
        measurementsProperty().addListener(i -> updateMeasurements());
        updateMeasurements();

        this.setTitle(I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.Title"));
        this.add(createNameLabel(I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.BypassOrStenting.Label")), 0, 1);
        // Switches between the translated yes and no texts each time the boolean property changes,
        // so the label needs no converter.
        StringBinding bypassValue = Bindings.when(priorBypassOrStentingProperty)
                .then(I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.BypassOrStenting.Yes"))
                .otherwise(I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.BypassOrStenting.No"));
        Label bypassLabel = new Label();
        bypassLabel.getStyleClass().add("value");
        bypassLabel.textProperty().bind(bypassValue);
        this.add(bypassLabel, 1, 1);
        this.add(createNameLabel(I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.ChestPainFor")), 0, 2);
        this.add(createValueLabel(this.timeSinceChestPainStarted, new ReadOnlyStringConverter<>(this::formatChestPainDuration)), 1, 2);
        this.add(createNameLabel(ECalculatedSignal.CCAA_ST_SCORE.getDisplayName()), 0, 3);
        this.add(createValueLabel(this.stScoreProperty, new ReadOnlyStringConverter<>(this::formatStScore)), 1, 3);
    }

    private void updateMeasurements()
    {
        // A missing set is replaced by the empty set, so the three lookups below never run on
        // null.
        IImmutableMeasurementSet measurementSet = Optional.ofNullable(this.measurementsProperty().get()).orElse(MeasurementUtils.EMPTY_SET);

        Measurement stScore = measurementSet.get(ECalculatedSignal.CCAA_ST_SCORE);
        // Example: a MICRO-resolution value of 1250 becomes 12.5, which formatStScore shows with
        // one decimal and the unit.
        this.stScoreProperty.set(stScore != null ? stScore.convert(EResolution.MICRO).getValue() / 100.0 : null);

        Measurement chestPainDuration = measurementSet.get(ECalculatedSignal.CCAA_CHESTPAIN_INTV);
        // The cast truncates any fraction, so a value of 90.7 becomes a Duration of 90 seconds.
        this.timeSinceChestPainStarted.set(chestPainDuration != null
                ? Duration.ofSeconds((long)chestPainDuration.convert(EResolution.NONE).getValue())
                : null);

        Measurement priorBypass = measurementSet.get(ECalculatedSignal.CCAA_PMI_CAB_STENTING);
        // Uses the raw value without a resolution conversion; an absent measurement counts as
        // false, not as unknown.
        this.priorBypassOrStentingProperty.set(priorBypass != null ? priorBypass.getValue() != 0 : false);
    }

    @Override
    protected Label createNameLabel(String name)
    {
        Label nameLabel = super.createNameLabel(name);
        nameLabel.setWrapText(true);
        return nameLabel;
    }

    /**
     * Binds the label text to the property through the converter. The minimum width of
     * Double.NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, which keeps the value from being
     * shortened with an ellipsis.
     */
    private <T> Label createValueLabel(final ObjectProperty<T> property, final StringConverter<T> converter)
    {
        Label label = new Label();
        label.getStyleClass().add("value");
        label.textProperty().bindBidirectional(property, converter);
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        return label;
    }

    /**
     * Formats with exactly one fraction digit in the default locale; for example, 12.5 gives
     * "12.5" followed by the translated unit, and null gives "--".
     */
    private String formatStScore(Double stScoreInMm)
    {
        if (stScoreInMm == null)
        {
            return "--";
        }
        NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);
        return String.format("%s %s", formatter.format(stScoreInMm), I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.STScore.Unit"));
    }

    private String formatChestPainDuration(Duration painTime)
    {
        if (painTime == null)
        {
            return "--";
        }

        // Example: 2 h 35 min gives hours 2; 35 * 10 / 60 = 5 by integer division, so the text is
        // "2.5". For 3 h 4 min, 40 / 60 = 0, so the text is just "3".
        long hours = painTime.toHours();
        // remaining minutes expressed as the first decimal digit of the hours
        long tenthsOfHours = (painTime.minusHours(hours).toMinutes() * 10) / 60;

        String timeValue;
        if (tenthsOfHours == 0)
        {
            timeValue = String.valueOf(hours);
        } else
        {
            timeValue = String.format("%d.%d", hours, tenthsOfHours);
        }
        // timeValue is also passed as an argument to the unit translation, along with being
        // printed before it.
        return String.format("%s %s", timeValue, I18N.translate(CCAAInfoPane.class, "CCAAInfoPane.ChestPainFor.Unit", timeValue));
    }
}

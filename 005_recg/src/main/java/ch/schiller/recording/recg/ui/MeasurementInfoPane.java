/*
 * Provides a grid pane base for measurement panes. Row 0 holds a title that spans all columns.
 * Each logical column takes four grid columns: name, value, unit and a horizontal filler. Each
 * value label is bound to the shared measurement set property through a binding, so assigning a
 * new set refreshes every label. Values are converted to the requested resolution and formatted
 * with up to two decimals, or "--" when absent.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;

import java.text.NumberFormat;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class MeasurementInfoPane extends GridPane
{
    /**
     * Example: logical column 1 puts name, value and unit in grid columns 4, 5 and 6, with a
     * filler at 7.
     */
    private static final int FIELDS_PER_COLUMN = 4;

    private final NumberFormat numberFormat;

    private final ObjectProperty<IImmutableMeasurementSet> measurementsProperty = new SimpleObjectProperty<>();

    private final Label titleLabel;

    public MeasurementInfoPane(int columns)
    {
        this.getStyleClass().add("measurement-info-pane");
        // Uses the default locale with 0 to 2 fraction digits; for example, 12 gives "12" and 0.5
        // gives "0.5".
        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(2);

        this.titleLabel = new Label();
        this.titleLabel.getStyleClass().add("title");
        // Integer.MAX_VALUE spans the title over all remaining columns.
        GridPane.setColumnSpan(this.titleLabel, Integer.MAX_VALUE);
        this.add(this.titleLabel, 0, 0);

        // Adds fillers only between logical columns; with 2 columns, one filler goes at grid
        // column 3 in row 1, and the last column gets none.
        for (int col = 0; col < columns - 1; col++)
        {
            this.add(this.createHorizontalFillerNode(), col * FIELDS_PER_COLUMN + 3, 1);
        }
    }

    public final ObjectProperty<IImmutableMeasurementSet> measurementsProperty()
    {
        return measurementsProperty;
    }

    public final void setTitle(String title)
    {
        titleLabel.setText(title);
    }

    public final void addMeasurement(ISignal signal, EResolution resolution, String unit, int column, int row)
    {
        this.addMeasurement(signal, resolution, signal.getDisplayName(), unit, column, row);
    }

    public final void addMeasurement(ISignal signal, EResolution resolution, String displayName, String unit, int column, int row)
    {
        Label nameLabel = createNameLabel(displayName);
        nameLabel.setText(displayName);
        Label unitLabel = null;
        // Recomputes whenever the set property is replaced; a null set looks up in the empty set.
        ObjectBinding<Measurement> measurementBinding = Bindings.createObjectBinding(() -> this.getMeasurementValue(signal), measurementsProperty);
        Label valueLabel = createValueLabel(measurementBinding, resolution);

        // A blank or null unit means no unit label. Otherwise the unit hides while the measurement
        // is absent, so "--" stands alone.
        if (Strings.isNotBlank(unit))
        {
            unitLabel = createUnitLabel(unit);
            unitLabel.visibleProperty().bind(measurementBinding.isNotNull());
        }
        this.addMeasurement(nameLabel, valueLabel, unitLabel, column, row);
    }

    public final void addMeasurement(Label nameLabel, Label valueLabel, Label unitLabel, int column, int row)
    {
        // row + 1 skips the title row.
        int layoutColumn = column * FIELDS_PER_COLUMN;
        this.add(nameLabel, layoutColumn, row + 1);
        this.add(valueLabel, layoutColumn + 1, row + 1);
        if (unitLabel != null)
        {
            this.add(unitLabel, layoutColumn + 2, row + 1);
        }
    }

    private Measurement getMeasurementValue(ISignal signal)
    {
        // A null set is replaced by the empty set before the lookup.
        return Optional.ofNullable(measurementsProperty.get()).orElse(MeasurementUtils.EMPTY_SET).get(signal);
    }

    private Node createHorizontalFillerNode()
    {
        Region region = new Region();
        GridPane.setHgrow(region, Priority.ALWAYS);
        return region;
    }

    protected final Label createNameLabel(ISignal signal)
    {
        return this.createNameLabel(signal.getDisplayName());
    }

    /**
     * Subclasses may override this; CCAAInfoPane adds text wrapping.
     */
    protected Label createNameLabel(String name)
    {
        Label label = new Label(name);
        GridPane.setHgrow(label, Priority.SOMETIMES);
        label.getStyleClass().add("name");
        return label;
    }

    protected final Label createValueLabel(ObjectBinding<Measurement> measurementBinding, EResolution resolution)
    {
        Label label = new Label();
        // The text follows the given binding, so the caller decides which properties trigger
        // recomputation.
        label.textProperty().bind(Bindings.createStringBinding(() -> this.formatMeasurement(measurementBinding.get(), resolution), measurementBinding));
        label.getStyleClass().add("value");
        return label;
    }

    protected final Label createUnitLabel(String unit)
    {
        Label label = new Label(unit);
        label.getStyleClass().add("unit");
        return label;
    }

    private String formatMeasurement(Measurement measurement, EResolution resolution)
    {
        if (measurement == null)
        {
            return "--";
        }
        // The measurement's factor converts the raw value into the requested resolution before
        // formatting.
        double displayValue = measurement.getFactor().convertToResolution(resolution, measurement.getValue());
        return numberFormat.format(displayValue);
    }
}

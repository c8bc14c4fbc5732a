/*
 * Lays out a grid with a Pred and an LLN column showing reference and lower limit values for up to
 * five signals from getMeasurementSignals. The reference set, lower limit set, report type and PEF
 * unit feed one binding that builds a new SpirometryDataProvider whenever any of them changes, and
 * such a change rebuilds the whole grid. Every value label is bound to both the signal list and
 * that provider, so editing the list updates the texts without a rebuild. The constructor adds no
 * children; the grid fills on the first change of one of the four properties.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.recording.spiro.ESpirometryReportType;
import ch.schiller.recording.spiro.SpirometryDataProvider;

import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

public final class ReferenceMeasurementPane extends GridPane {

    /**
     * Set on the value labels of the first, third and fifth signal rows so a stylesheet can shade
     * alternate rows.
     */
    private static final PseudoClass ODD = PseudoClass.getPseudoClass("odd");

    /**
     * Number of signal rows built on each rebuild; signals past the fifth in the list are not
     * shown.
     */
    private static final int MAX_MEASUREMENTS = 5;

    private final ObjectProperty<IImmutableMeasurementSet> referenceMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);

    private final ObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);

    private final ObjectProperty<ESpirometryReportType> reportType = new SimpleObjectProperty<>(ESpirometryReportType.Best);

    private final ObjectProperty<EUnit> pefUnit = new SimpleObjectProperty<>(EUnit.LiterPerSecond);

    private final ObservableList<ENumericSignal> measurementSignals = FXCollections.observableArrayList();

    private final ObjectBinding<SpirometryDataProvider> dataProvider;

    public ReferenceMeasurementPane() {
        getStyleClass().add("reference-measurement-grid");
        dataProvider = Bindings.<SpirometryDataProvider>createObjectBinding(() -> new SpirometryDataProvider(
                referenceMeasurements.get(), lowerLimitMeasurements.get(), Collections.emptyMap(), reportType.get(), pefUnit.get()),
                referenceMeasurements, lowerLimitMeasurements, reportType, pefUnit);
        // A change listener keeps the binding evaluated, so each invalidation of the four inputs
        // builds a new provider and, when it is not equal to the old one, calls rebuild.
        dataProvider.addListener((obs, oldValue, newValue) -> rebuild());
    }

    public final ObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty() {
        return referenceMeasurements;
    }

    public final ObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurementsProperty() {
        return lowerLimitMeasurements;
    }

    public final ObjectProperty<ESpirometryReportType> reportTypeProperty() {
        return reportType;
    }

    public final ObjectProperty<EUnit> pefUnitProperty() {
        return pefUnit;
    }

    public final ObservableList<ENumericSignal> getMeasurementSignals() {
        return measurementSignals;
    }

    private void rebuild() {
        // Earlier labels are dropped before the title row and the five signal rows are added
        // again, so repeated rebuilds never stack rows.
        getChildren().clear();
        add(createTitleLabel(I18N.translate(ReferenceMeasurementPane.class, "ReferenceMeasurementPane.Pred.Text")), 1, 0);
        add(createTitleLabel(I18N.translate(ReferenceMeasurementPane.class, "ReferenceMeasurementPane.LLN.Text")), 2, 0);
        int rowIdx = 1;
        for (int measIdx = 0; measIdx < MAX_MEASUREMENTS; measIdx++) {
            final int idx = measIdx;
            final Label titleLabel = createTitleLabel(null);
            // The title text is null when the row has no signal or there is no provider, and
            // isNotEmpty treats null as empty, so all three labels of that row are hidden and
            // unmanaged; with three signals, rows 1 to 3 show and rows 4 and 5 take no space.
            titleLabel.visibleProperty().bind(titleLabel.textProperty().isNotEmpty());
            titleLabel.managedProperty().bind(titleLabel.visibleProperty());
            titleLabel.textProperty().bind(Bindings.createStringBinding(() -> createMeasurementTitle(idx), measurementSignals, dataProvider));
            // measIdx 0, 2 and 4 give true, so grid rows 1, 3 and 5 get the odd pseudo class.
            final Label refLabel = createValueLabel((measIdx % 2) == 0);
            refLabel.visibleProperty().bind(titleLabel.textProperty().isNotEmpty());
            refLabel.managedProperty().bind(refLabel.visibleProperty());
            refLabel.textProperty()
                .bind(Bindings.createStringBinding(() -> createMeasurementReference(idx), measurementSignals, dataProvider));
            final Label llnLabel = createValueLabel((measIdx % 2) == 0);
            llnLabel.visibleProperty().bind(titleLabel.textProperty().isNotEmpty());
            llnLabel.managedProperty().bind(llnLabel.visibleProperty());
            llnLabel.textProperty()
                .bind(Bindings.createStringBinding(() -> createMeasurementLowerLimit(idx), measurementSignals, dataProvider));
            addRow(rowIdx++, titleLabel, refLabel, llnLabel);
        }
    }

    /**
     * Gives the signal's name and unit joined by a space, or null when measIdx is past the end of
     * the list or no provider exists, which hides the whole row.
     */
    private String createMeasurementTitle(final int measIdx) {
        final SpirometryDataProvider provider = dataProvider.get();
        if ((measurementSignals.size() > measIdx) && (provider != null)) {
            return String.format("%s %s", provider.getSignalName(measurementSignals.get(measIdx)),
                    provider.getSignalUnitAsString(measurementSignals.get(measIdx)));
        } else {
            return null;
        }
    }

    /**
     * Same guard as the title; otherwise the provider's formatted reference value for the signal.
     */
    private String createMeasurementReference(final int measIdx) {
        final SpirometryDataProvider provider = dataProvider.get();
        if ((measurementSignals.size() > measIdx) && (provider != null)) {
            return provider.getReferenceAsString(measurementSignals.get(measIdx));
        } else {
            return null;
        }
    }

    /**
     * Same guard again; otherwise the provider's formatted lower limit for the signal.
     */
    private String createMeasurementLowerLimit(final int measIdx) {
        final SpirometryDataProvider provider = dataProvider.get();
        if ((measurementSignals.size() > measIdx) && (provider != null)) {
            return provider.getLowerLimitAsString(measurementSignals.get(measIdx));
        } else {
            return null;
        }
    }

    private Label createTitleLabel(final String text) {
        final Label label = new Label(text);
        label.getStyleClass().add("title-label");
        GridPane.setFillWidth(label, true);
        return label;
    }

    private Label createValueLabel(final boolean odd) {
        final Label label = new Label();
        label.getStyleClass().add("value-label");
        label.pseudoClassStateChanged(ODD, odd);
        GridPane.setFillWidth(label, true);
        return label;
    }
}

/*
 * Turns ECG quality measurements into quality hints and colours each streaming ECG curve by the
 * severity of the current top hint. Wave blocks and offset blocks that carry the ECG_RAOS signal
 * are cached as they arrive. Each quality block then runs the three combined interpreters over the
 * latest cached blocks on the JavaFX thread. The resulting hint list updates the observable hints
 * and the active hint. The layer colour bindings depend on the active hint, so they recolour the
 * curves.
 */
package ch.schiller.recording.acquire;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.MeasurementSetAdapter;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.lqm.hint.CompoundQualityDataInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.ESeverity;
import ch.schiller.ecg.dataprocessor.lqm.hint.ElectrodeStateInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.IQualityDataInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadQualityInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadReversalInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.QualityHint;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.StreamingEcgLayer;

import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

public final class QualityDataListener implements ISampleDataListener {
    private final ObjectProperty<Color> goodColor = new SimpleObjectProperty(Color.GREEN.brighter());
    private final ObjectProperty<Color> mediumColor = new SimpleObjectProperty(Color.YELLOW);
    private final ObjectProperty<Color> badColor = new SimpleObjectProperty(Color.RED.brighter());
    private final CompoundQualityDataInterpreter qualityInterpreter;
    private final ObservableList<QualityHint> qualityHints = FXCollections.observableArrayList();
    private final ObjectProperty<QualityHint> activeQualityHint = new SimpleObjectProperty<>();
    private List<StreamingEcgLayer> streamingLayers;
    private ISampleList2D lastWaveSamples;
    private ISampleList2D lastOffsetSamples;

    public QualityDataListener(final CurveGroupLayer curveGroup) {
        final ElectrodeStateInterpreter weakElectrodeInterpreter = new ElectrodeStateInterpreter();
        final LeadReversalInterpreter leadReversalInterpreter = new LeadReversalInterpreter();
        final LeadQualityInterpreter leadQualityInterpreter = new LeadQualityInterpreter();
        // Runs the electrode state, lead reversal and lead quality interpreters as one, and their
        // hints are merged into one list.
        this.qualityInterpreter = new CompoundQualityDataInterpreter(new IQualityDataInterpreter[] {weakElectrodeInterpreter,
                leadReversalInterpreter, leadQualityInterpreter});

        this.streamingLayers = curveGroup.getLayers(StreamingEcgLayer.class, true);
        this.streamingLayers.forEach(this::bindLeadColor);
        // When curves are added to or removed from the current layout, the old layers are unbound
        // first. This stops layers that have left the group from following the quality colours;
        // then the refreshed layer list is bound again.
        curveGroup.getCurveLayerLayout().getEcgCurveLayers().addListener((InvalidationListener) obs -> {
            for (StreamingEcgLayer layer : streamingLayers) {
                layer.leadColorProperty().unbind();
            }
            this.streamingLayers = curveGroup.getLayers(StreamingEcgLayer.class, true);
            this.streamingLayers.forEach(this::bindLeadColor);
        });

    }

    private void bindLeadColor(final StreamingEcgLayer layer) {
        // The binding recomputes the layer's colour whenever the active hint or any of the three
        // colour properties changes.
        layer.leadColorProperty().bind(
                Bindings.createObjectBinding(() -> getColor(layer.getLead()),
                        new Observable[] {activeQualityHint, goodColor, mediumColor, badColor}));
    }

    public ObjectProperty<Color> goodColorProperty() {
        return goodColor;
    }

    public ObjectProperty<Color> mediumColorProperty() {
        return mediumColor;
    }

    public ObjectProperty<Color> badColorProperty() {
        return badColor;
    }

    @Override
    public void sampleDataAdded(final ChannelMetaData channel, final ISampleList2D samples) {
        // Wave and offset blocks are only cached here; only quality blocks lead to an evaluation.
        // Numeric blocks without ECG_RAOS and other data types are ignored.
        if (channel.getDataType() == EDataType.WAVEDATA) {
            this.lastWaveSamples = samples;
        } else if (channel.getDataType() == EDataType.NUMERIC && samples.getMetaData().containsSignal(ENumericSignal.ECG_RAOS)) {
            this.lastOffsetSamples = samples;
        } else if (channel.getDataType() == EDataType.QUALITY) {
            // The evaluation changes the observable list and properties that are bound to layer
            // colours, so it runs on the JavaFX thread. It runs at once if already there,
            // otherwise it is queued with runLater.
            if (Platform.isFxApplicationThread()) {
                updateLeadQualityDisplay(samples);
            } else {
                Platform.runLater(() -> {
                    updateLeadQualityDisplay(samples);
                });
            }
        }
    }

    public ReadOnlyObjectProperty<QualityHint> activeQualityHint() {
        return this.activeQualityHint;
    }

    public ObservableList<QualityHint> getQualityHints() {
        // Callers get a read-only view, so hints change only through setQualityHints.
        return FXCollections.unmodifiableObservableList(qualityHints);
    }

    private void setQualityHints(final List<QualityHint> qualityHints) {
        // A new list of the same size whose hints are all already present counts as unchanged, so
        // no list listeners fire.
        if (this.qualityHints.size() == qualityHints.size() && this.qualityHints.containsAll(qualityHints)) {
            return;
        }
        this.qualityHints.setAll(qualityHints);
        // update active quality hint
        final QualityHint activeHint = qualityHints.isEmpty() ? null : qualityHints.get(0);
        if (!Objects.equals(this.activeQualityHint.get(), activeHint)) {
            this.activeQualityHint.setValue(activeHint);
        }
    }

    private void updateLeadQualityDisplay(final ISampleList2D qualityMeasurements) {
        // Nothing is evaluated until at least one wave block has arrived. The offset block may
        // still be null if no ECG_RAOS data has been received yet.
        if (this.lastWaveSamples == null || qualityMeasurements == null) {
            return;
        }
        MeasurementSetAdapter adapter = new MeasurementSetAdapter(qualityMeasurements.cloneReadOnly(), 0);
        setQualityHints(qualityInterpreter.interpret(this.lastWaveSamples, lastOffsetSamples, adapter));
    }

    /**
     * Only leads listed in the active hint take its severity; every other lead keeps None and is
     * shown in the good colour. For example, with an active Warning hint that lists lead V1, the
     * V1 curve turns the medium colour and all others stay the good colour.
     */
    private Color getColor(final ISignal lead) {
        ESeverity severity = ESeverity.None;
        if (activeQualityHint.get() != null && activeQualityHint.get().getLeads().contains(lead)) {
            severity = this.activeQualityHint.get().getSeverity();
        }
        final Color bad = badColor.get();
        final Color medium = mediumColor.get();
        final Color good = goodColor.get();
        // Error maps to the bad colour and Warning to the medium colour. Any other severity,
        // including None, maps to the good colour.
        switch (severity) {
            case Error:
                return bad;
            case Warning:
                return medium;
            default:
                return good;
        }
    }
}

/*
 * Builds a horizontal legend with an amplitude column and a slope column, each holding a
 * translated caption above a translated unit. When requested, it adds a label showing the current
 * lead and J point as "lead @ point". Every label binds its disabled state to one shared editing
 * property, so a single setEditing call greys out the whole legend. Callers drive the optional
 * label by setting leadProperty and jPointProperty.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.pdms.model.EJPoint;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class SummaryTrendChartLegend extends HBox {

    /**
     * Starts as ISignal.UNDEFINED, which the signal label renders as "--" rather than calling
     * getDisplayName on it.
     */
    private final ObjectProperty<ISignal> lead = new SimpleObjectProperty<>(ISignal.UNDEFINED);
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);
    /**
     * Every label's disableProperty is bound to this and never unbound, so the legend follows it
     * for its whole life.
     */
    private final BooleanProperty editing = new SimpleBooleanProperty(false);

    public SummaryTrendChartLegend(boolean showJPointSignalLabel) {
        getStyleClass().add("sttrend-chart-legend");

        Label amplitudeLabel = new Label(I18N.translate(SummaryTrendChartLegend.class, "SummaryTrendChartLegend.Amplitude"));
        amplitudeLabel.getStyleClass().add("amplitude");
        amplitudeLabel.disableProperty().bind(editing);

        Label slopeLabel = new Label(I18N.translate(SummaryTrendChartLegend.class, "SummaryTrendChartLegend.Slope"));
        slopeLabel.getStyleClass().add("slope");
        slopeLabel.disableProperty().bind(editing);

        Label amplitudeUnitLabel = new Label(I18N.translate(SummaryTrendChartLegend.class, "SummaryTrendChartLegend.AmplitudeUnit"));
        amplitudeUnitLabel.getStyleClass().add("amplitude");
        amplitudeUnitLabel.disableProperty().bind(editing);

        Label slopeUnitLabel = new Label(I18N.translate(SummaryTrendChartLegend.class, "SummaryTrendChartLegend.SlopeUnit"));
        slopeUnitLabel.getStyleClass().add("slope");
        slopeUnitLabel.disableProperty().bind(editing);

        this.getChildren().addAll(new VBox(amplitudeLabel, amplitudeUnitLabel),
                new VBox(slopeLabel, slopeUnitLabel));

        // An explicit minimum width replaces the minimum that HBox would compute from its
        // children, so a surrounding layout can squeeze the legend down to 10 pixels.
        setMinWidth(10);

        if (showJPointSignalLabel){
            Label signalAtJPointLabel = new Label();
            signalAtJPointLabel.getStyleClass().add("signal-at-jpoint");

            // Listing lead and jPoint as dependencies makes the text recompute on every change to
            // either property, not only when the legend is built.
            signalAtJPointLabel.textProperty().bind(Bindings.createStringBinding(()->{
                String lead = (this.lead.get() == ISignal.UNDEFINED) ? "--" : this.lead.get().getDisplayName();
                String jp = EnumTranslator.translate(this.jPoint.get());
                return lead + " @ " + jp;
            } ,this.lead, this.jPoint));

            signalAtJPointLabel.disableProperty().bind(editing);

            this.getChildren().add(signalAtJPointLabel);
        }
    }

    public void setEditing(boolean newValue){
        this.editing.set(newValue);
    }

    public ObjectProperty<ISignal> leadProperty() {
        return this.lead;
    }

    public ObjectProperty<EJPoint> jPointProperty() {
        return this.jPoint;
    }
}

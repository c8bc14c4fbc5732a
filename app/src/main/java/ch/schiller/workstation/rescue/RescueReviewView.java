/*
 * Builds the review screen of a rescue recording on top of the shared RescueModel. Most controls
 * are bound to model properties, so edits in the spinners, choice box and actions flow back into
 * the model. Labels, tables and curves are refreshed from the model through bindWhenDisplayed. One
 * TimeLine drives all curve strips, and the event list moves it on a double-click via show. The
 * CPR and trend panes are built once in onCreate, from the model values of that moment where the
 * code reads them directly.
 */
package ch.schiller.workstation.rescue;

import static ch.schiller.workstation.rescue.RescueWiring.action;
import static ch.schiller.workstation.rescue.RescueWiring.text;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.fx.components.wavewidget.TimeLineDataController;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.recording.DisplayAmplitudeAction;
import ch.schiller.recording.DisplayFilterAction;
import ch.schiller.recording.DisplaySpeedAction;
import ch.schiller.recording.PatientInfoNode;
import ch.schiller.recording.rescue.SupportedRescueEvents;
import ch.schiller.recording.rescue.analyze.CCIntervention;
import ch.schiller.recording.rescue.analyze.ETrendGroup;
import ch.schiller.recording.rescue.analyze.ICCCycle;
import ch.schiller.recording.rescue.analyze.TrendUtils;
import ch.schiller.recording.rescue.report.component.ETrendLabel;
import ch.schiller.recording.rescue.ui.RescueModel;
import ch.schiller.recording.ui.EventListPane;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.chart.SampleListChart;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.StringConverter;

/**
 * The review of a rescue recording: the ECG, the ECG through the pads and the pad impedance on one time line; the
 * CPR statistics and cycles with the four thresholds; the trends; the event list with its filter, edit and delete
 * (double-click shows the event in the curves); actions for the display filter, speed and amplitude, saving the
 * edited events and a PDF.
 */
final class RescueReviewView extends ActivityView {

    /**
     * Supplied by the wiring; the actions, statistics, thresholds, curves and trends all read from
     * or write to this single instance.
     */
    private final RescueModel model;
    /**
     * Shared by the three strips built in curves(), so scrolling or a double-clicked event moves
     * all of them together.
     */
    private final TimeLine timeline = new TimeLine();

    RescueReviewView(Navigator navigator, RescueWiring wiring) {
        super(navigator, ViewType.Review, null);
        this.model = wiring.model;
        setTitle(text("Review.Title"));
        // The filter, speed and amplitude actions are bound both ways, so a choice in the action
        // bar changes the model and a change in the model updates the action; speed and amplitude
        // also start from the current model value.
        DisplayFilterAction filter = new DisplayFilterAction(Arrays.asList(EApplicableFilter.values()));
        filter.displayFilterProperty().bindBidirectional(model.displayFilterProperty());
        DisplaySpeedAction speed = new DisplaySpeedAction(Arrays.asList(EWaveWidgetSpeed.values()), model.speedProperty().get());
        speed.selectedItemProperty().bindBidirectional(model.speedProperty());
        DisplayAmplitudeAction amplitude = new DisplayAmplitudeAction(Arrays.asList(EWaveWidgetAmplitude.values()),
                model.rhythmAmplitudeProperty().get());
        amplitude.selectedItemProperty().bindBidirectional(model.rhythmAmplitudeProperty());
        ActivityAction save = action("Save", wiring::save);
        // Save is disabled unless there are unsaved changes and the recording is editable.
        save.disabledProperty().bind(model.dirtyBinding().not().or(model.editableBinding().not()));
        getActions().setAll(filter, speed, amplitude, save, action("Pdf", wiring::exportPdf));
    }

    @Override
    protected Region onCreate() {
        PatientInfoNode patient = new PatientInfoNode(model);
        register(patient);
        EventListPane events = new EventListPane(model, new XMLSettingsProperty<>("rescueEventTable", TableConfig.class,
                TableConfig::new), SupportedRescueEvents.SUPPORTED_EVENTS);
        register(events);
        // The event list shows times relative to the recording start and allows editing only while
        // the model is editable.
        bindWhenDisplayed(events.recordingStartTimeProperty(), model.recordingStartTimeProperty());
        bindWhenDisplayed(events.editableProperty(), model.editableBinding());
        events.setOnDoubleClick(this::show);
        TabPane tabs = new TabPane(new Tab(text("Tab.Curves"), curves()), new Tab(text("Tab.Cpr"), new ScrollPane(cpr())),
                new Tab(text("Tab.Trends"), trends()));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        SplitPane center = new SplitPane(tabs, events);
        // The tabs get about two thirds of the split and the event list the rest.
        center.setDividerPositions(0.66);
        // The patient information sits above the split pane; the other regions of the BorderPane
        // stay empty.
        BorderPane content = new BorderPane(center, patient, null, null, null);
        content.setStyle("-fx-padding: 8");
        return content;
    }

    /** Shows the event in the middle of the curves. */
    private void show(Event event) {
        // Centres the event in the visible window and clamps the start to the range from 0 to the
        // time line's maximum start. Example: timestamp 30000 with 10000 displayed gives start
        // 25000; timestamp 2000 gives -3000, which clamps to 0. If the maximum start is below 0,
        // the result is still 0.
        int start = event.getTimestamp() - timeline.displayedDurationProperty().get() / 2;
        timeline.startTimeProperty().set(Math.max(0, Math.min(timeline.getMaxStartTime(), start)));
    }

    private Node curves() {
        ChoiceBox<ISignal> lead = new ChoiceBox<>();
        lead.setId("RhythmLead");
        // The lead choices are read once, when the curves are built; with no rhythm data the
        // choice box stays empty.
        IImmutableSampleList2D ecg = model.rhythmSampleDataProperty().get();
        lead.getItems().setAll(ecg == null ? List.of() : ecg.getMetaData().getSignalIds());
        // A ChoiceBox only turns items into text, so the converter's fromString is never needed
        // here.
        lead.setConverter(converter(signal -> signal.getDisplayName(java.util.Locale.getDefault())));
        lead.valueProperty().bindBidirectional(model.rhythmLeadProperty());
        timeline.showAlwaysProperty().set(true);
        // The ECG strip follows the selected lead. The pad ECG and impedance strips use fixed
        // signals in constant properties. The impedance strip takes its own amplitude and no
        // resolution, which also hides its scale text.
        VBox box = new VBox(6, new HBox(8, new Label(text("Curves.Lead")), lead),
                strip("EcgStrip", model.filteredRhythmSampleDataProperty(), model.rhythmLeadProperty(),
                        rhythmMm(), EResolution.MILLI),
                strip("DefiStrip", model.defiSampleDataProperty(), new SimpleObjectProperty<>(EECGSignal.ECG_DEFI),
                        rhythmMm(), EResolution.MILLI),
                strip("ImpedanceStrip", model.impedanceSampleDataProperty(),
                        new SimpleObjectProperty<>(EECGSignal.DEFI_DELTA_Z1), Bindings.createDoubleBinding(
                                () -> model.impedanceAmplitudeProperty().get().getAmplitude(), model.impedanceAmplitudeProperty()),
                        EResolution.NONE),
                timeline);
        box.setStyle("-fx-padding: 8");
        return box;
    }

    /**
     * Builds a fresh binding on each call so each strip gets its own; it recomputes the mm per
     * unit whenever the rhythm amplitude changes.
     */
    private ObservableValue<Number> rhythmMm() {
        return Bindings.createDoubleBinding(() -> model.rhythmAmplitudeProperty().get().getAmplitude(),
                model.rhythmAmplitudeProperty());
    }

    /** One curve over the width, at the speed of the model, moved by the shared time line. */
    private WaveDataWidget strip(String id, ObservableValue<IImmutableSampleList2D> data, ObservableValue<ISignal> signal,
            ObservableValue<Number> mmPerUnit, EResolution unit) {
        // A 1 by 1 grid layout creates one ECG curve layer per shown lead, each with the given y
        // resolution.
        WaveDataWidget widget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
        widget.setId(id);
        CurveGroupLayer curves = widget.getCurveGroup();
        GridLayerLayout layout = new GridLayerLayout(curves, new DefaultCurveLayerFactory<>(lead -> {
            ECGCurveLayer layer = new ECGCurveLayer(lead);
            layer.setYResolution(unit);
            return layer;
        }), 1, 1);
        curves.setCurveLayerLayout(layout);
        // Only millivolt strips show a scale text.
        curves.setScaleTextVisible(unit == EResolution.MILLI);
        // The controller couples the curve group to the shared time line; the sample data comes
        // from the given model property.
        TimeLineDataController controller = new TimeLineDataController(curves, timeline);
        bindWhenDisplayed(controller.sampleDataProperty(), data);
        ObjectProperty<ISignal> shown = new SimpleObjectProperty<>();
        // Turns the single selected signal into the layout's signal list; a null signal clears the
        // strip.
        shown.addListener((obs, old, lead) -> layout.setSignalList(lead == null ? List.of() : List.of(lead)));
        bindWhenDisplayed(shown, signal);
        bindWhenDisplayed(curves.mmPerYProperty(), mmPerUnit);
        // The strip's paper speed in mm per second follows the model speed.
        bindWhenDisplayed(curves.mmPerSecondProperty(), Bindings.createDoubleBinding(
                () -> model.speedProperty().get().getSpeed(), model.speedProperty()));
        widget.setMinHeight(110);
        // Every strip gets the same vertical growth, so the strips share any spare height in the
        // box.
        VBox.setVgrow(widget, Priority.ALWAYS);
        return widget;
    }

    /** The CPR statistics, the thresholds they are judged by and the table of the cycles. */
    private Node cpr() {
        GridPane stats = new GridPane();
        stats.setId("CprStatistics");
        stats.setHgap(12);
        stats.setVgap(4);
        // stat returns the next free row, so each call adds one line below the previous one.
        int row = 0;
        // The label is recomputed only when one of the listed sources changes; a property that the
        // text uses but that is missing from the list would leave the label stale.
        row = stat(stats, row, "Compression", () -> duration(model.compressionDurationProperty().get()) + "  "
                + percent(model.compressionFactorProperty().get()), model.compressionDurationProperty(),
                model.compressionFactorProperty());
        row = stat(stats, row, "NoCompression", () -> duration(model.noCompressionDurationProperty().get()) + "  "
                + percent(model.noCompressionFactorProperty().get()), model.noCompressionDurationProperty(),
                model.noCompressionFactorProperty());
        row = stat(stats, row, "Adequate", () -> duration(model.adequateCompressionDurationProperty().get()),
                model.adequateCompressionDurationProperty());
        row = stat(stats, row, "Inaccurate", () -> duration(model.inaccurateCompressionDurationProperty().get()),
                model.inaccurateCompressionDurationProperty());
        row = stat(stats, row, "Bad", () -> duration(model.badCompressionDurationProperty().get()),
                model.badCompressionDurationProperty());
        row = stat(stats, row, "Analysis", () -> duration(model.analysisDurationProperty().get()) + "  "
                + percent(model.analysisFactorProperty().get()), model.analysisDurationProperty(), model.analysisFactorProperty());
        row = stat(stats, row, "ElectrodesDisconnected", () -> duration(model.electrodeDisconnectedDurationProperty().get())
                + "  " + percent(model.electrodeDisconnectedFactorProperty().get()),
                model.electrodeDisconnectedDurationProperty(), model.electrodeDisconnectedFactorProperty());
        row = stat(stats, row, "Resuscitation", () -> duration(model.resuscitationDurationProperty().get()),
                model.resuscitationDurationProperty());
        row = stat(stats, row, "AedStart", () -> time(model.aedStartTimeProperty().get()), model.aedStartTimeProperty());
        row = stat(stats, row, "ShocksAdvised", () -> String.valueOf(model.shockAdvisedCountProperty().get()),
                model.shockAdvisedCountProperty());
        row = stat(stats, row, "ShocksDelivered", () -> String.valueOf(model.shockDeliveredCountProperty().get()),
                model.shockDeliveredCountProperty());
        row = stat(stats, row, "AnalysesInterrupted", () -> String.valueOf(model.interruptedAnalysisCountProperty().get()),
                model.interruptedAnalysisCountProperty());
        row = stat(stats, row, "Rate", () -> text("Stats.Rate.Value", model.compressionRateProperty().get()),
                model.compressionRateProperty());
        // The last call's returned row is not needed.
        stat(stats, row, "Depth", () -> text("Stats.Depth.Value", model.compressionDepthProperty().get()),
                model.compressionDepthProperty());

        GridPane thresholds = new GridPane();
        thresholds.setHgap(8);
        thresholds.setVgap(4);
        // The rate thresholds are limited to 0 to 250 and the depth thresholds to 0 to 150; the
        // unit labels come from the texts.
        thresholds.addRow(0, new Label(text("Thresholds.Rate")), threshold("LowerRate", model.lowerCcRateThresholdProperty(), 250),
                new Label(text("Thresholds.To")), threshold("HigherRate", model.higherCcRateThresholdProperty(), 250),
                new Label(text("Thresholds.Rate.Unit")));
        thresholds.addRow(1, new Label(text("Thresholds.Depth")), threshold("LowerDepth", model.lowerDepthThresholdProperty(), 150),
                new Label(text("Thresholds.To")), threshold("HigherDepth", model.higherDepthThresholdProperty(), 150),
                new Label(text("Thresholds.Depth.Unit")));

        TableView<ICCCycle> cycles = new TableView<>();
        cycles.setId("CycleTable");
        cycles.setPlaceholder(new Label(text("Cycles.None")));
        cycles.getColumns().setAll(List.of(column("Index", c -> String.valueOf(c.getIndex())),
                column("Start", c -> time(c.getAbsoluteStartTime())), column("Duration", c -> duration(c.getDuration())),
                column("Compression", c -> c.getCompressionFactor() + " %"),
                column("NoCompression", c -> c.getNoCompressionFactor() + " %"),
                column("Recoil", c -> value(c.getRecoilOkFactor(), " %")), column("Rate", c -> value(c.getCompressionRate(), "")),
                column("Depth", c -> value(c.getCompressionDepth(), "")),
                column("Shocks", c -> String.valueOf(c.getShockDeliveredCount())),
                column("Analysis", c -> duration(c.getAnalyzeDuration()))));
        cycles.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_ALL_COLUMNS);
        cycles.setPrefHeight(220);
        ObjectProperty<CCIntervention> intervention = new SimpleObjectProperty<>();
        // Replacing the items whenever the intervention changes keeps the table in step with the
        // model; a null intervention empties the table and shows the placeholder.
        intervention.addListener((obs, old, now) -> cycles.getItems().setAll(now == null ? List.of() : now.getCCCycles()));
        bindWhenDisplayed(intervention, model.ccInterventionProperty());

        VBox box = new VBox(12, new Label(text("Stats.Title")), stats, new Label(text("Thresholds.Title")), thresholds,
                new Label(text("Cycles.Title")), cycles);
        box.setStyle("-fx-padding: 8");
        return box;
    }

    /**
     * Adds a translated caption and a value label with a stable id, such as StatsRate, to the
     * given row.
     */
    private int stat(GridPane grid, int row, String key, Supplier<String> value, ObservableValue<?>... sources) {
        Label label = new Label();
        label.setId("Stats" + key);
        bindWhenDisplayed(label.textProperty(), Bindings.createStringBinding(value::get, sources));
        grid.addRow(row, new Label(text("Stats." + key)), label);
        return row + 1;
    }

    /** A spinner that shows the threshold while the view is displayed and sets it when changed. */
    private Spinner<Integer> threshold(String id, IntegerProperty threshold, int max) {
        // A negative model value starts the spinner at 0.
        Spinner<Integer> spinner = new Spinner<>(0, max, Math.max(0, threshold.get()));
        spinner.setId(id);
        spinner.setEditable(true);
        spinner.setPrefWidth(80);
        ObjectProperty<Number> shown = new SimpleObjectProperty<>();
        shown.addListener((obs, old, now) -> {
            // Negative model values leave the spinner as it is.
            if (now != null && now.intValue() >= 0) {
                spinner.getValueFactory().setValue(now.intValue());
            }
        });
        bindWhenDisplayed(shown, threshold);
        spinner.valueProperty().addListener((obs, old, now) -> {
            // Writing only real changes breaks the loop. A model change sets the spinner, and the
            // spinner listener then finds the same value and does not write it back.
            if (now != null && now != threshold.get()) {
                threshold.set(now);
            }
        });
        return spinner;
    }

    /** A chart of each trend group, with the trends of the recording in it. */
    private Node trends() {
        GridPane grid = new GridPane();
        grid.setId("Trends");
        List<ETrendGroup> groups = List.of(ETrendGroup._0_200, ETrendGroup._0_15, ETrendGroup._32_42, ETrendGroup._85_100,
                ETrendGroup._0_30, ETrendGroup._0_100);
        // The x axis covers the longest trend in seconds, at least 60. Example: 1800 samples at 1
        // Hz give 1800 s. With no trends at all, the axis covers 60 s.
        double seconds = Math.max(60, model.getTrendDataLists().stream()
                .mapToDouble(list -> list.getSampleCount() / list.getMetaData().getSamplingFrequency().getHertz()).max().orElse(0));
        for (int i = 0; i < groups.size(); i++) {
            ETrendGroup group = groups.get(i);
            SampleListChart chart = new SampleListChart();
            chart.setId("Trend" + group.name());
            chart.getYAxis().setAutoRanging(false);
            chart.getYAxis().setLowerBound(group.getLowerBound());
            chart.getYAxis().setUpperBound(group.getUpperBound());
            chart.getYAxis().setTickUnit(group.getTickUnit());
            chart.getXAxis().setLabel(text("Trends.Seconds"));
            chart.getXAxis().setAutoRanging(false);
            chart.getXAxis().setUpperBound(seconds);
            // Ticks are 30 s times the axis length in five-minute units, rounded and at least 1.
            // Example: 1800 s gives 30 × 6 = 180 s; 60 s rounds to 0, so 30 s.
            chart.getXAxis().setTickUnit(30 * Math.max(1, Math.round(seconds / 300)));
            // Only those signals of the group that the recording contains get a line, each
            // labelled and coloured from its trend label, with the AWT colour converted to a
            // JavaFX colour.
            List<SampleListChart.LayerInfo> lines = TrendUtils.getSignals(group).stream()
                    .filter(model.getTrendSignals()::contains).map(signal -> {
                        ETrendLabel label = ETrendLabel.fromSignal(signal);
                        java.awt.Color color = label.getColor();
                        return new SampleListChart.LayerInfo(EnumTranslator.translate(label, "Text"), signal,
                                Color.rgb(color.getRed(), color.getGreen(), color.getBlue()));
                    }).toList();
            // The title joins the line names with commas, or uses the "none" text when the group
            // has no lines.
            chart.setTitle(lines.stream().map(SampleListChart.LayerInfo::getName).reduce((a, b) -> a + ", " + b)
                    .orElse(text("Trends.None")));
            chart.setLayerInfos(lines);
            // Every chart gets all trend data lists; the layer infos choose which signals it
            // draws.
            chart.setSampleData(model.getTrendDataLists());
            GridPane.setHgrow(chart, Priority.ALWAYS);
            GridPane.setVgrow(chart, Priority.ALWAYS);
            // Three charts per row: the six groups fill two rows, with index 4 at column 1, row 1.
            grid.add(chart, i % 3, i / 3);
        }
        return grid;
    }

    private static TableColumn<ICCCycle, String> column(String key, Function<ICCCycle, String> value) {
        TableColumn<ICCCycle, String> column = new TableColumn<>(text("Cycles." + key));
        // The cell text is computed from the cycle when the cell asks for it and cannot be edited.
        column.setCellValueFactory(c -> new ReadOnlyStringWrapper(value.apply(c.getValue())));
        column.setSortable(false);
        return column;
    }

    private static <T> StringConverter<T> converter(Function<T, String> text) {
        return new StringConverter<>() {
            @Override
            public String toString(T object) {
                return object == null ? "" : text.apply(object);
            }

            @Override
            public T fromString(String string) {
                throw new UnsupportedOperationException();
            }
        };
    }

    private static String value(OptionalInt value, String unit) {
        // An absent value shows as "-".
        return value.isPresent() ? value.getAsInt() + unit : "-";
    }

    /** A duration as m:ss. */
    static String duration(long millis) {
        // Negative values count as 0, and minutes are not wrapped into hours. Example: 125400 ms
        // gives 125 s, "2:05"; 3700000 ms gives "61:40".
        long seconds = Math.max(0, millis) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static String duration(Duration duration) {
        // A null duration shows as "-".
        return duration == null ? "-" : duration(duration.toMillis());
    }

    private static String percent(double factor) {
        // Example: a factor of 0.753 gives "75.3 %". String.format uses the default locale, so the
        // decimal separator can be a comma.
        return String.format("%.1f %%", factor * 100);
    }

    private static String time(ZonedDateTime time) {
        // The time is shown in the system's default zone; a null time shows as "-".
        return time == null ? "-" : DateTimeFormatter.ofPattern("HH:mm:ss").format(time.withZoneSameInstant(ZoneId.systemDefault()));
    }
}

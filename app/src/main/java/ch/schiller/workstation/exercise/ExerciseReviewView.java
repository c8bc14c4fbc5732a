/*
 * Assembles the review screen from the wiring's ExerciseEcgModel: actions for the display filter,
 * edit mode, adding events, saving and PDF export, and nine tabs, each built by its own method.
 * Most controls are tied to the model through bindWhenDisplayed or both(), and every component
 * with a lifecycle is registered so it resumes and pauses with the view. Edit mode is the edit
 * action's active flag: the summary chart, summary, legend and lactate chart read it, while the
 * step table and event list follow the model's editable state. Edits reach the model through the
 * updaters and the wiring, which also saves and exports.
 */
package ch.schiller.workstation.exercise;

import static ch.schiller.workstation.exercise.ExerciseWiring.action;
import static ch.schiller.workstation.exercise.ExerciseWiring.text;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.recording.DisplayFilterAction;
import ch.schiller.recording.PatientInfoNode;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.recording.exercise.ExerciseBorgUpdater;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.ExerciseEcgModel;
import ch.schiller.recording.exercise.ExerciseHrUpdater;
import ch.schiller.recording.exercise.ExerciseSpO2Updater;
import ch.schiller.recording.exercise.ExerciseStepModel;
import ch.schiller.recording.exercise.ExerciseVesUpdater;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.recording.exercise.SupportedExerciseEvents;
import ch.schiller.recording.exercise.acquire.chart.LactateChart;
import ch.schiller.recording.exercise.acquire.chart.LactateChartLegend;
import ch.schiller.recording.exercise.analyze.CompactAveragesTool;
import ch.schiller.recording.exercise.analyze.sttrendchart.STTrendChart;
import ch.schiller.recording.exercise.analyze.sttrendchart.STTrendChartLegend;
import ch.schiller.recording.exercise.analyze.summarychart.ExerciseSummaryChart;
import ch.schiller.recording.exercise.analyze.summarychart.ExerciseSummaryChartLegend;
import ch.schiller.recording.exercise.interpretation.ExerciseEcgPlaceholderProvider;
import ch.schiller.recording.exercise.ui.AverageGridPane;
import ch.schiller.recording.exercise.ui.AverageLegendPane;
import ch.schiller.recording.exercise.ui.AverageMxNEcgPane;
import ch.schiller.recording.exercise.ui.AverageStepHeader;
import ch.schiller.recording.exercise.ui.ExerciseSummary;
import ch.schiller.recording.exercise.ui.STTable;
import ch.schiller.recording.exercise.ui.StepBrowser;
import ch.schiller.recording.exercise.ui.StepRhythmMxNPane;
import ch.schiller.recording.exercise.ui.SummaryInfoPane;
import ch.schiller.recording.ui.EventListPane;
import ch.schiller.services.settings.XMLSettingsProperty;
import ch.schiller.ui.FTDialog;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.ILifecycleComponent;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recg.InterpretationPane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The review of a new or stored exercise ECG: the summary chart with the results; the summary of the test and
 * the interpretation; the ST trends of each lead; the step table, whose heart rate, Borg, VES and SpO2 cells are
 * edited; the averages of each step or, compact, of the five key moments; the rhythm of a step with the interval tool,
 * which sets its heart rate; the ST table; the lactate chart; the events, to which manual events are added (the event
 * reports print them). While "Edit charts" is on, a click on the summary chart adds or edits a blood pressure and one
 * on the lactate chart edits a lactate value. The updaters of 002 carry each edit into the steps, events and results;
 * saving writes them into the stored recording.
 */
final class ExerciseReviewView extends ActivityView {

    private final ExerciseWiring wiring;
    private final ExerciseEcgModel model;
    /**
     * Its active flag is the view's edit mode.
     */
    private final ActivityAction edit;

    ExerciseReviewView(Navigator navigator, ExerciseWiring wiring) {
        super(navigator, ViewType.Review, null);
        this.wiring = wiring;
        this.model = wiring.model;
        setTitle(text("Review.Title", EnumTranslator.translate(model.exerciseTypeProperty().get())));
        DisplayFilterAction filter = new DisplayFilterAction(Arrays.asList(EApplicableFilter.values()));
        // Two-way, so the filter chosen here is the model's filter, and changes made elsewhere
        // show here.
        filter.displayFilterProperty().bindBidirectional(model.displayFilterProperty());
        // The action flips its own active flag; its label and disabled state follow by binding.
        edit = new ActivityAction("Review.Edit", text("Review.Edit"), null, this::toggleEdit);
        edit.textProperty().bind(Bindings.when(edit.activeProperty()).then(text("Review.EditDone"))
                .otherwise(text("Review.Edit")));
        // Edit and add-event are disabled whenever the model is not editable.
        edit.disabledProperty().bind(model.editableBinding().not());
        ActivityAction addEvent = action("Review.AddEvent", this::addEvent);
        addEvent.disabledProperty().bind(model.editableBinding().not());
        ActivityAction save = action("Review.Save", wiring::save);
        // Save needs unsaved changes and an editable model; PDF export is never disabled here.
        save.disabledProperty().bind(model.dirtyBinding().not().or(model.editableBinding().not()));
        getActions().setAll(filter, edit, addEvent, save, action("Review.Pdf", wiring::exportPdf));
    }

    private void toggleEdit() {
        edit.setActive(!edit.isActive());
    }

    @Override
    protected Region onCreate() {
        // Every tab's content is built when the view is created, not when a tab is first selected.
        TabPane tabs = new TabPane(tab("Summary", summary()), tab("Results", results()), tab("StTrends", stTrends()),
                tab("Steps", steps()), tab("Averages", averages()), tab("StepRhythm", stepRhythm()),
                tab("StTable", stTable()), tab("Lactate", lactate()), tab("Events", events()));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        PatientInfoNode patient = new PatientInfoNode(model);
        register(patient);
        BorderPane content = new BorderPane(tabs, patient, null, null, null);
        content.setStyle("-fx-padding: 8");
        return content;
    }

    /** The summary chart (blood pressures are added and edited while editing) with the results below it. */
    private Node summary() {
        ExerciseSummaryChart chart = new ExerciseSummaryChart(model);
        chart.setId("SummaryChart");
        bindWhenDisplayed(chart.editableProperty(), edit.activeProperty());
        register(chart);
        ExerciseSummaryChartLegend legend = new ExerciseSummaryChartLegend();
        legend.setSpacing(12);
        // The legend is updated only when the flag changes, not set from its current value.
        edit.activeProperty().addListener((obs, old, editing) -> legend.setEditing(editing));
        SummaryInfoPane results = new SummaryInfoPane();
        results.setId("SummaryInfoPane");
        bindWhenDisplayed(results.exerciseTypeProperty(), model.exerciseTypeProperty());
        bindWhenDisplayed(results.hrXBpUnitProperty(), model.hrXbpUnitProperty());
        bindWhenDisplayed(results.jPointProperty(), model.jPointProperty());
        bindWhenDisplayed(results.stepMapProperty(), model.stepMapProperty());
        bindWhenDisplayed(results.stMaxReferenceProperty(), model.stMaxReferenceBinding());
        bindWhenDisplayed(results.measurementsProperty(), model.measurementsProperty());
        bindWhenDisplayed(results.eventListProperty(), model.latestEventListProperty());
        VBox box = new VBox(6, legend, chart, results);
        VBox.setVgrow(chart, Priority.ALWAYS);
        return box;
    }

    /** The summary of the test, whose reason for termination is edited while editing, and the interpretation. */
    private Node results() {
        ExerciseSummary summary = new ExerciseSummary(true);
        summary.setId("ExerciseSummary");
        bindWhenDisplayed(summary.hrXBpUnitProperty(), model.hrXbpUnitProperty());
        bindWhenDisplayed(summary.weightProperty(), model.patientWeightProperty());
        bindWhenDisplayed(summary.indicationProperty(), model.indicationProperty());
        bindWhenDisplayed(summary.measurementsProperty(), model.measurementsProperty());
        // the reason for termination is edited in the summary, which writes it into the events
        both(summary.eventListProperty(), model.latestEventListProperty());
        // Like the legend, the summary's editable flag is pushed only when the edit flag changes.
        edit.activeProperty().addListener((obs, old, editing) -> summary.setEditable(editing));
        InterpretationPane<IExerciseEcgModel> editor = new InterpretationPane<>(model,
                new TextBlockProvider(ETextblockDocumentMimeType.EXERCISE) {
                    @Override
                    protected void loadAcronyms(Set<ITextBlock> blocks) {
                        // exercise ECGs have no statement catalogue: their editor offers the placeholders
                    }
                }, new ExerciseEcgPlaceholderProvider().getPlaceholders(), wiring.placeholders);
        register(editor);
        VBox box = new VBox(16, summary, editor);
        VBox.setVgrow(editor, Priority.ALWAYS);
        return box;
    }

    /** One ST trend chart for each lead of the recording. */
    private Node stTrends() {
        GridPane grid = new GridPane();
        grid.setId("StTrendGrid");
        // The leads are read once in standard order, so a later change of lead configuration does
        // not rebuild the grid.
        List<ISignal> leads = model.leadconfigProperty().get().getSignals(ELeadOrder.STANDARD);
        // More than 6 leads use 3 columns, otherwise 2. With 12 leads that gives 3 columns of 4
        // rows, and lead n sits at column n % 3, row n / 3, so n = 7 lands at column 1, row 2.
        int columns = leads.size() > 6 ? 3 : 2;
        for (int n = 0; n < leads.size(); n++) {
            STTrendChart chart = new STTrendChart(model, true);
            chart.leadProperty().set(leads.get(n));
            chart.setLegendVisible(false);
            chart.setPrefSize(320, 180);
            register(chart);
            grid.add(chart, n % columns, n / columns);
            GridPane.setHgrow(chart, Priority.ALWAYS);
            GridPane.setVgrow(chart, Priority.ALWAYS);
        }
        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        // One legend serves all the charts, each of which hides its own.
        return new BorderPane(scroll, new STTrendChartLegend(), null, null, null);
    }

    /** The step table of the chosen lead; its edits go through the updaters into the steps, events and results. */
    private Node steps() {
        StepTable table = new StepTable(model.exerciseTypeProperty().get());
        // The speed unit is copied once from the settings, not bound.
        table.speedUnitProperty().set(wiring.settings.get().speedUnit);
        bindWhenDisplayed(table.jPointProperty(), model.jPointProperty());
        bindWhenDisplayed(table.leadProperty(), model.exerciseDefaultLeadProperty());
        bindWhenDisplayed(table.stMaxReferenceProperty(), model.stMaxReferenceBinding());
        bindWhenDisplayed(table.eventListProperty(), model.latestEventListProperty());
        bindWhenDisplayed(table.stepMapProperty(), model.stepMapProperty());
        bindWhenDisplayed(table.editableProperty(), model.editableBinding());
        // Each updater gets the model properties it works on: an HR edit involves the events,
        // steps and results plus the patient weight, a Borg edit the events and steps, and VES and
        // SpO2 edits only the steps.
        table.setOnHrChange(new ExerciseHrUpdater(model.latestEventListProperty(), model.stepMapProperty(),
                model.measurementsProperty(), model.patientWeightProperty()));
        table.setOnBorgChange(new ExerciseBorgUpdater(model.latestEventListProperty(), model.stepMapProperty()));
        table.setOnVesChange(new ExerciseVesUpdater(model.stepMapProperty()));
        table.setOnSpO2Change(new ExerciseSpO2Updater(model.stepMapProperty()));
        // Offers the recording's leads in standard order; the converter only turns a lead into its
        // display name.
        ChoiceBox<ISignal> lead = new ChoiceBox<>(FXCollections.observableArrayList(
                model.leadconfigProperty().get().getSignals(ELeadOrder.STANDARD)));
        lead.setId("StepTableLead");
        lead.setConverter(new StringConverter<>() {
            @Override
            public String toString(ISignal signal) {
                return signal == null ? "" : signal.getDisplayName();
            }

            @Override
            public ISignal fromString(String name) {
                return null;
            }
        });
        // The chosen lead and the model's default lead follow each other, so the table shows the
        // chosen lead.
        both(lead.valueProperty(), model.exerciseDefaultLeadProperty());
        HBox bar = new HBox(8, new Label(text("Review.Lead")), lead);
        bar.setStyle("-fx-padding: 0 0 6 0; -fx-alignment: center-left");
        return new BorderPane(table, bar, null, null, null);
    }

    /** The averages of the steps, or with the compact toggle of the five key moments, beside each other. */
    private Node averages() {
        // Only the steps this list lets through get columns; the compact tool is given the same
        // list.
        FilteredList<ExerciseStepModel> shown = new FilteredList<>(model.getStepModels());
        CompactAveragesTool compact = new CompactAveragesTool(model.averageViewStartStepIndexProperty(), shown);
        both(compact.selectedProperty(), model.compactAverageViewProperty());
        List<AverageStepHeader> headers = new ArrayList<>();
        List<AverageMxNEcgPane> panes = new ArrayList<>();
        // The grid receives the header and pane lists themselves, and Averages refills those same
        // lists, so the grid always works on the current columns.
        AverageGridPane grid = new AverageGridPane(model.averageViewStartStepIndexProperty(), headers, panes);
        grid.setId("AverageGrid");
        Averages columns = new Averages(shown, grid, headers, panes);
        register(columns);
        AverageLegendPane legend = new AverageLegendPane();
        bindWhenDisplayed(legend.jPointProperty(), model.jPointProperty());
        bindWhenDisplayed(legend.speedProperty(), model.averageSpeedProperty());
        bindWhenDisplayed(legend.amplitudeProperty(), model.averageAmplitudeProperty());
        HBox bar = new HBox(12, compact, legend);
        bar.setStyle("-fx-alignment: center-left");
        return new BorderPane(grid, bar, null, null, null);
    }

    /** The rhythm of the chosen step with its values; the interval tool sets the step's heart rate. */
    private Node stepRhythm() {
        ExerciseStepModel step = model.getStepModel();
        StepBrowser browser = new StepBrowser(step);
        // Browsing moves the model's start time to the start of the previous or next step.
        browser.setBrowsePreviousAction(e -> model.startTimeProperty().set(step.getStartTimeForPreviousStep()));
        browser.setBrowseNextAction(e -> model.startTimeProperty().set(step.getStartTimeForNextStep()));
        register(browser);
        StepRhythmMxNPane rhythm = new StepRhythmMxNPane(2, model, Arrays.asList(EWaveWidgetAmplitude.values()),
                Arrays.asList(EWaveWidgetSpeed.values()));
        rhythm.setId("StepRhythm");
        rhythm.addIntervalTool();
        rhythm.addMeasurementTool();
        rhythm.addMagnifierTool();
        register(rhythm);
        bindWhenDisplayed(rhythm.leadConfigurationProperty(), model.leadconfigProperty());
        bindWhenDisplayed(rhythm.sampleDataProperty(), step.filteredRhythmSampleDataProperty());
        bindWhenDisplayed(rhythm.filteringProperty(), step.filteringProperty());
        // The J point is shared both ways, so moving it here moves it in the model.
        both(rhythm.jPointProperty(), model.jPointProperty());
        // The J point list follows the model's list one way only.
        Bindings.bindContent(rhythm.getJPoints(), model.getJPoints());
        VBox side = new VBox(browser.getHeader(), browser.getContent());
        side.setPrefWidth(330);
        return new BorderPane(rhythm, null, side, null, null);
    }

    private Node stTable() {
        // The speed unit is read from the settings once and wrapped in a property of its own.
        STTable table = new STTable(new SimpleObjectProperty<>(wiring.settings.get().speedUnit));
        table.setId("StTable");
        table.leadOrderProperty().set(ELeadOrder.STANDARD);
        bindWhenDisplayed(table.exerciseTypeProperty(), model.exerciseTypeProperty());
        bindWhenDisplayed(table.leadConfigProperty(), model.leadconfigProperty());
        bindWhenDisplayed(table.jPointProperty(), model.jPointProperty());
        bindWhenDisplayed(table.stMaxReferenceProperty(), model.stMaxReferenceBinding());
        bindWhenDisplayed(table.eventListProperty(), model.latestEventListProperty());
        bindWhenDisplayed(table.stepMapProperty(), model.stepMapProperty());
        ScrollPane scroll = new ScrollPane(table);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /** The lactate values over the test; while editing, a click edits or deletes the nearest one. */
    private Node lactate() {
        LactateChart chart = new LactateChart(model);
        chart.setLegendVisible(false);
        register(chart);
        bindWhenDisplayed(chart.editableProperty(), edit.activeProperty());
        // Every click goes to the chart's dialog handler; the chart's editable flag follows edit
        // mode.
        chart.setOnMouseClicked(chart::showLactateDialog);
        LactateChartLegend legend = new LactateChartLegend();
        legend.setSpacing(6);
        return new BorderPane(chart, legend, null, null, null);
    }

    /** The events of the test; a double-click shows the step of the event in the step rhythm. */
    private Node events() {
        EventListPane events = new EventListPane(model, new XMLSettingsProperty<>("exerciseEventTable",
                TableConfig.class, TableConfig::new), SupportedExerciseEvents.SUPPORTED_EVENTS);
        register(events);
        bindWhenDisplayed(events.recordingStartTimeProperty(), model.recordingStartTimeProperty());
        bindWhenDisplayed(events.editableProperty(), model.editableBinding());
        // Sets the model's start time to the event's timestamp, the same property the step browser
        // moves.
        events.setOnDoubleClick(event -> model.startTimeProperty().set(event.getTimestamp()));
        return events;
    }

    /** Asks for the time and text of a manual event and adds it. */
    private void addEvent() {
        // End of the test in milliseconds. The spinner works in whole seconds, so an end of 725400
        // ms allows 0 to 725 s, and the spinner starts at the current start time truncated to
        // seconds.
        int end = ExerciseDataProvider.getEndTime(model.latestEventListProperty().get());
        Spinner<Integer> seconds = new Spinner<>(0, end / 1000, model.startTimeProperty().get() / 1000);
        seconds.setId("Seconds");
        seconds.setEditable(true);
        TextField eventText = new TextField();
        eventText.setId("EventText");
        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(8);
        grid.addRow(0, new Label(text("AddEvent.Seconds")), seconds);
        grid.addRow(1, new Label(text("AddEvent.Text")), eventText);
        FTDialog dialog = new FTDialog(text("Review.AddEvent"), null, "AddEventDialog");
        dialog.addButton(ButtonType.OK, "OkButton");
        dialog.addButton(ButtonType.CANCEL, "CancelButton");
        dialog.getDialogPane().setContent(grid);
        dialog.showDialogAndWait().filter(ButtonType.OK::equals)
                .ifPresent(ok -> wiring.addEvent(seconds.getValue() * 1000, eventText.getText()));
    }

    /** Binds both ways while the view is displayed. */
    private <T> void both(Property<T> node, Property<T> source) {
        // Bound only while the view is displayed: resume binds, and the node then takes the
        // model's current value; pause unbinds, so a hidden view no longer follows the model.
        register(new ILifecycleComponent() {
            @Override
            public void onResume() {
                node.bindBidirectional(source);
            }

            @Override
            public void onPause() {
                node.unbindBidirectional(source);
            }
        });
    }

    private static Tab tab(String key, Node content) {
        Tab tab = new Tab(text("Review.Tab." + key), content);
        tab.setId(key);
        return tab;
    }

    /**
     * The columns of the averages view: a header and the averages for each step the filter lets through, rebuilt when
     * the steps or the filter change. Each column follows the view's lifecycle.
     */
    private final class Averages implements ILifecycleComponent {
        private final FilteredList<ExerciseStepModel> shown;
        private final AverageGridPane grid;
        private final List<AverageStepHeader> headers;
        private final List<AverageMxNEcgPane> panes;
        /**
         * True between onResume and onPause, so a rebuild knows whether the new columns must be
         * resumed.
         */
        private boolean resumed;

        Averages(FilteredList<ExerciseStepModel> shown, AverageGridPane grid, List<AverageStepHeader> headers,
                List<AverageMxNEcgPane> panes) {
            this.shown = shown;
            this.grid = grid;
            this.headers = headers;
            this.panes = panes;
            // Any change to the shown steps rebuilds every column.
            shown.addListener((ListChangeListener<ExerciseStepModel>) c -> build());
            build();
        }

        private void build() {
            if (resumed) {
                // The old columns are paused before they are dropped, so they stop following the
                // model.
                pause();
            }
            headers.clear();
            panes.clear();
            for (ExerciseStepModel step : shown) {
                AverageStepHeader header = new AverageStepHeader(step, grid.getStartIndex(), grid.columnCountProperty(),
                        true);
                header.setBrowsePreviousAction(e -> grid.browsePrevious());
                header.setBrowseNextAction(e -> grid.browseNextAction());
                headers.add(header);
                panes.add(new AverageMxNEcgPane(model, step, 1));
            }
            // Headers go in first, then panes, both in step order.
            grid.getChildren().setAll(headers);
            grid.getChildren().addAll(panes);
            if (resumed) {
                // New columns are resumed right away only while the view is displayed; otherwise
                // the next onResume does it.
                onResume();
            }
        }

        @Override
        public void onResume() {
            resumed = true;
            headers.forEach(AverageStepHeader::onResume);
            panes.forEach(AverageMxNEcgPane::onResume);
        }

        @Override
        public void onPause() {
            // Calls pause() separately from clearing the flag, so build() can stop old columns
            // while the view stays resumed.
            pause();
            resumed = false;
        }

        private void pause() {
            headers.forEach(AverageStepHeader::onPause);
            panes.forEach(AverageMxNEcgPane::onPause);
        }
    }
}

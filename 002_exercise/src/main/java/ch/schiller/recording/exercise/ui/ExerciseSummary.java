/*
 * Shows an exercise-test summary as a grid of caption and value labels, with an optional editor
 * for the abort reason. Each value label is bound one-way to a private ExerciseSummaryModel.
 * Callers only supply inputs through the property accessors (measurements, event list, HR x BP
 * unit, weight, indication) and the model produces the texts. The constructor styles and wires the
 * widgets, then buildGrid places them, bindData binds them, and setEditable(false) starts in the
 * read-only state. Typed abort-reason edits flow back into the model, which rewrites the event
 * list and so refreshes the displayed text.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.services.settings.DelayedChangeListener;
import ch.schiller.ui.tooltip.SemaTooltip;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public final class ExerciseSummary extends GridPane {

    /**
     * Added to every caption label so that captions can be styled apart from the value labels,
     * which get no style class.
     */
    private static final String CAPTION_CSS_STYLE = "caption";

    /**
     * Created once with the view and never replaced, so the bindings made in bindData stay valid
     * for the view's life. Outside code reaches it only through the delegating accessors below.
     */
    private final ExerciseSummaryModel summaryModel  = new ExerciseSummaryModel();

    /**
     * Caption texts are looked up once here, with this class as context and one key per field, and
     * passed to the Label constructor. A later translation change therefore does not reach them.
     */
    private final Label protocolLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.Protocol"));
    private final Label ergoDeviceLabel              = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.ErgoDevice"));
    private final Label bpDeviceLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.BPDevice"));
    private final Label restHrLabel                  = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.RestHR"));
    private final Label restBPLabel                  = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.RestBP"));
    private final Label indicationLabel              = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.Indication"));
    private final Label prephaseLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.PrephaseDuration"));
    private final Label warmupLabel                  = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.WarmupDuration"));
    private final Label exerciseLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.ExerciseDuration"));
    private final Label recoveryLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.RecoveryDuration"));
    private final Label totalLabel                   = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.TotalDuration"));
    private final Label maxLoadLabel                 = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.MaxLoad"));
    private final Label maxMETsLabel                 = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.MaxMETs"));
    private final Label powerToWeightRatioLabel      = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.PowerToWeightRatio"));
    private final Label pwc130Label                  = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.PWC130"));
    private final Label pwc150Label                  = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.PWC150"));
    private final Label pwc170Label                  = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.PWC170"));
    private final Label abortReasonLabel             = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.AbortReason"));
    private final Label maxHRLabel                   = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.MaxHR"));
    private final Label maxBPLabel                   = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.MaxBP"));
    private final Label minBPxHRLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.MinBPxHR"));
    private final Label maxBPxHRLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.MaxBPxHR"));
    private final Label dpFactorLabel                = new Label(I18N.translate(ExerciseSummary.class, "ExerciseSummary.DPFactor"));

    /**
     * Value labels, one per caption. Their text is bound in bindData, so calling setText on them
     * directly would throw.
     */
    private final Label protocol                     = new Label();
    private final Label ergoDevice                   = new Label();
    private final Label bpDevice                     = new Label();
    private final Label restHr                       = new Label();
    private final Label restBP                       = new Label();
    private final Label indication                   = new Label();
    private final Label prephase                     = new Label();
    private final Label warmup                       = new Label();
    private final Label exercise                     = new Label();
    private final Label recovery                     = new Label();
    private final Label total                        = new Label();
    private final Label maxLoad                      = new Label();
    private final Label maxMETs                      = new Label();
    private final Label powerToWeightRatio           = new Label();
    private final Label pwc130                       = new Label();
    private final Label pwc150                       = new Label();
    private final Label pwc170                       = new Label();
    private final Label abortReason                  = new Label();
    /**
     * Editable counterpart of abortReason. It covers the same grid area, and setEditable shows at
     * most one of the two.
     */
    private final TextArea abortReasonEditField      = new TextArea();
    private final Label maxHR                        = new Label();
    private final Label maxBP                        = new Label();
    private final Label minBPxHR                     = new Label();
    private final Label maxBPxHR                     = new Label();
    private final Label dpFactor                     = new Label();

    /**
     * Tooltip bodies that keep the full multi-line text while the matching labels show a
     * single-line version.
     */
    private final TextArea indicationTextArea        = new TextArea();
    private final TextArea abortReasonTextArea       = new TextArea();

    /**
     * Fixed at construction. When false, the abort-reason caption, label and editor all stay
     * hidden, whatever setEditable is given.
     */
    private final boolean useAbortReason;

    public ExerciseSummary(boolean useAbortReason) {

        getStyleClass().add("exercise-summary-grid");

        this.useAbortReason = useAbortReason;

        // Eight columns form four caption/value pairs. Caption columns never grow and value
        // columns take all extra width, so captions keep their preferred width when the pane
        // widens.
        final ColumnConstraints col1 = new ColumnConstraints();
        final ColumnConstraints col2 = new ColumnConstraints();
        final ColumnConstraints col3 = new ColumnConstraints();
        final ColumnConstraints col4 = new ColumnConstraints();
        final ColumnConstraints col5 = new ColumnConstraints();
        final ColumnConstraints col6 = new ColumnConstraints();
        final ColumnConstraints col7 = new ColumnConstraints();
        final ColumnConstraints col8 = new ColumnConstraints();

        col1.setHgrow(Priority.NEVER);
        col2.setHgrow(Priority.ALWAYS);
        col3.setHgrow(Priority.NEVER);
        col4.setHgrow(Priority.ALWAYS);
        col5.setHgrow(Priority.NEVER);
        col6.setHgrow(Priority.ALWAYS);
        col7.setHgrow(Priority.NEVER);
        col8.setHgrow(Priority.ALWAYS);

        getColumnConstraints().addAll(col1, col2, col3, col4, col5, col6, col7, col8);

        // The tooltip's graphic is a wrapping TextArea rather than plain tooltip text, so long
        // multi-line indications stay readable on hover.
        final SemaTooltip indicationTooltip = new SemaTooltip(indication);
        indication.setTooltip(indicationTooltip);
        indicationTextArea.setWrapText(true);
        indicationTextArea.getStyleClass().add("tooltip-textarea");
        indicationTooltip.setGraphic(indicationTextArea);

        // This only sets the initial visibility. setEditable, called at the end of the
        // constructor, sets abortReason again, and the editor too, from the same flag.
        abortReasonLabel.setVisible(useAbortReason);
        abortReason.setVisible(useAbortReason);
        final SemaTooltip abortReasonTooltip = new SemaTooltip(abortReason);
        abortReason.setTooltip(abortReasonTooltip);
        abortReasonTextArea.setWrapText(true);
        abortReasonTextArea.getStyleClass().add("tooltip-textarea");
        abortReasonTooltip.setGraphic(abortReasonTextArea);

        abortReasonEditField.setWrapText(true);
        // Hidden until setEditable(true). The delayed listener below passes the text through
        // Platform.runLater, so updateAbortReason runs on the JavaFX application thread. So do the
        // event-list and label updates it triggers.
        abortReasonEditField.setVisible(false);
        // push edits to the model only after typing has paused
        abortReasonEditField.textProperty().addListener(new DelayedChangeListener(300, TimeUnit.MILLISECONDS, () -> Platform.runLater(() ->
                summaryModel.updateAbortReason(abortReasonEditField.getText()))));
        // Min, pref and max height are all tied to twice the read-only label's height, which pins
        // the editor to its two-row span in buildGrid however much text it holds. For example, a
        // 17px label gives a 34px editor.
        abortReasonEditField.minHeightProperty().bind(abortReason.heightProperty().multiply(2));
        abortReasonEditField.prefHeightProperty().bind(abortReason.heightProperty().multiply(2));
        abortReasonEditField.maxHeightProperty().bind(abortReason.heightProperty().multiply(2));

        protocolLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        ergoDeviceLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        bpDeviceLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        restHrLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        restBPLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        indicationLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        prephaseLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        warmupLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        exerciseLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        recoveryLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        totalLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        maxLoadLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        powerToWeightRatioLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        maxMETsLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        pwc130Label.getStyleClass().add(CAPTION_CSS_STYLE);
        pwc150Label.getStyleClass().add(CAPTION_CSS_STYLE);
        pwc170Label.getStyleClass().add(CAPTION_CSS_STYLE);
        abortReasonLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        maxHRLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        maxBPLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        minBPxHRLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        maxBPxHRLabel.getStyleClass().add(CAPTION_CSS_STYLE);
        dpFactorLabel.getStyleClass().add(CAPTION_CSS_STYLE);

        // setEditable(false) comes last, so the view starts with the read-only abort label,
        // visible only when useAbortReason is set.
        buildGrid();
        bindData();
        setEditable(false);
    }

    /**
     * Positions are (column, row). Each caption sits in an even column with its value in the next
     * odd column, and skipped row numbers split each pair into visual groups.
     */
    private void buildGrid() {
        add(protocolLabel, 0, 0);
        add(ergoDeviceLabel, 0, 1);
        add(bpDeviceLabel, 0, 2);
        add(restHrLabel, 0, 4);
        add(restBPLabel, 0, 5);
        add(indicationLabel, 0, 7);

        add(protocol, 1, 0);
        add(ergoDevice, 1, 1);
        add(bpDevice, 1, 2);
        add(restHr, 1, 4);
        add(restBP, 1, 5);
        add(new Label(), 1, 6);
        // Spans columns 1 to 3, so the one-line indication can run on under the duration captions
        // and values.
        add(indication, 1, 7, 3, 1);


        add(prephaseLabel, 2, 0);
        add(warmupLabel, 2, 1);
        add(exerciseLabel, 2, 2);
        add(recoveryLabel, 2, 3);
        add(totalLabel, 2, 4);

        add(prephase, 3, 0);
        add(warmup, 3, 1);
        add(exercise, 3, 2);
        add(recovery, 3, 3);
        add(total, 3, 4);

        add(maxLoadLabel, 4, 0);
        add(maxMETsLabel, 4, 1);
        add(powerToWeightRatioLabel, 4, 2);
        add(pwc130Label, 4, 4);
        add(pwc150Label, 4, 5);
        add(pwc170Label, 4, 6);
        add(abortReasonLabel, 4, 8);

        add(maxLoad, 5, 0);
        add(maxMETs, 5, 1);
        add(powerToWeightRatio, 5, 2);
        add(pwc130, 5, 4);
        add(pwc150, 5, 5);
        add(pwc170, 5, 6);
        // The editor spans columns 5 to 7 over rows 7 and 8, and the read-only label spans the
        // same columns in row 8 only. Invisible nodes are still laid out in a GridPane, so the
        // editor's rows stay reserved in read-only mode too.
        add(abortReasonEditField, 5, 7, 3, 2);
        add(abortReason, 5, 8, 3, 1);

        add(maxHRLabel, 6, 0);
        add(maxBPLabel, 6, 1);
        add(minBPxHRLabel, 6, 3);
        add(maxBPxHRLabel, 6, 4);
        add(dpFactorLabel, 6, 5);

        add(maxHR, 7, 0);
        add(maxBP, 7, 1);
        add(minBPxHR, 7, 3);
        add(maxBPxHR, 7, 4);
        add(dpFactor, 7, 5);
    }

    /**
     * Every binding here runs one way, from model to view. The abort reason returns to the model
     * only through the editor's delayed listener, never through these bindings.
     */
    private void bindData() {
        protocol.textProperty().bind(summaryModel.protocolProperty());
        ergoDevice.textProperty().bind(summaryModel.ergoDeviceProperty());
        bpDevice.textProperty().bind(summaryModel.bpDeviceProperty());
        restHr.textProperty().bind(summaryModel.restHrProperty());
        restBP.textProperty().bind(summaryModel.restBPProperty());
        // When Strings.isEmpty reports the indication empty, the label text becomes null.
        // Otherwise newlines become spaces so the label stays on one line: "Chest pain\nDyspnea"
        // shows as "Chest pain Dyspnea", while the tooltip area below keeps the break.
        indication.textProperty().bind(Bindings.createStringBinding(
                () -> Strings.isEmpty(summaryModel.indicationProperty().get()) ? null : summaryModel.indicationProperty().get().replace('\n', ' '),
                summaryModel.indicationProperty()));
        indicationTextArea.textProperty().bind(summaryModel.indicationProperty());
        prephase.textProperty().bind(summaryModel.prephaseProperty());
        warmup.textProperty().bind(summaryModel.warmupProperty());
        exercise.textProperty().bind(summaryModel.exerciseProperty());
        recovery.textProperty().bind(summaryModel.recoveryProperty());
        total.textProperty().bind(summaryModel.totalProperty());
        maxLoad.textProperty().bind(summaryModel.maxLoadProperty());
        powerToWeightRatio.textProperty().bind(summaryModel.powerToWeightRatioProperty());
        maxMETs.textProperty().bind(summaryModel.maxMETsProperty());
        pwc130.textProperty().bind(summaryModel.pwc130Property());
        pwc150.textProperty().bind(summaryModel.pwc150Property());
        pwc170.textProperty().bind(summaryModel.pwc170Property());
        // Same single-line rule as the indication. The model resets the abort reason to "--"
        // rather than to empty, so without data the label shows "--".
        abortReason.textProperty().bind(Bindings.createStringBinding(
                () -> Strings.isEmpty(summaryModel.abortReasonProperty().get()) ? null : summaryModel.abortReasonProperty().get().replace('\n', ' '),
                summaryModel.abortReasonProperty()));
        abortReasonTextArea.textProperty().bind(summaryModel.abortReasonProperty());
        maxHR.textProperty().bind(summaryModel.maxHRProperty());
        maxBP.textProperty().bind(summaryModel.maxBPProperty());
        minBPxHR.textProperty().bind(summaryModel.minBPxHRProperty());
        maxBPxHR.textProperty().bind(summaryModel.maxBPxHRProperty());
        dpFactor.textProperty().bind(summaryModel.dpFactorProperty());
    }

    /**
     * The accessors hand out the model's own property objects, so callers can set or bind them. A
     * change to measurements, event list, unit or weight makes the model recompute every value
     * text.
     */
    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return summaryModel.measurementsProperty();
    }

    public ObjectProperty<IEventList> eventListProperty() {
        return summaryModel.eventListProperty();
    }

    /**
     * Used only for the minimum and maximum BP x HR values.
     */
    public ObjectProperty<EHRxBPUnit> hrXBpUnitProperty() {
        return summaryModel.hrXBpUnitProperty();
    }

    /**
     * Used only for the power-to-weight ratio.
     */
    public ObjectProperty<Integer> weightProperty() {
        return summaryModel.weightProperty();
    }

    /**
     * The indication is not derived from the other inputs. Whatever is set here is shown
     * unchanged, on one line in the label and in full in the tooltip.
     */
    public StringProperty indicationProperty() {
        return summaryModel.indicationProperty();
    }

    /**
     * The model recomputes this from the event list, so text written here directly lasts only
     * until the next change to any input.
     */
    public StringProperty abortReasonProperty() {
        return summaryModel.abortReasonProperty();
    }

    /**
     * Shows the read-only label when editable is false, the editor when true, and neither when
     * useAbortReason is false. Loading text into the editor fires its listener, but
     * updateAbortReason returns early when the text equals the model's value. Opening the editor
     * alone therefore does not rewrite the event list.
     */
    public void setEditable(boolean editable) {
        abortReason.setVisible(!editable && useAbortReason);
        abortReasonEditField.setVisible(editable && useAbortReason);

        // The editor starts from the model's raw text, so newlines are kept and no placeholder is
        // copied in.
        if (editable && useAbortReason)
            abortReasonEditField.setText(summaryModel.abortReasonProperty().get());
    }
}

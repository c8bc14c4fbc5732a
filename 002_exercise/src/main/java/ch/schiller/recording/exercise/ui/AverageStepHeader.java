/*
 * Builds the header for one averaged exercise step: a title bar with previous and next browse
 * buttons around the step name, and below it two grids of caption, value and unit labels, stacked
 * over a "no data" pane. The constructor only builds the layout and never reads the model's
 * values. onResume binds every label text, the value grid background, the browse buttons' enabled
 * and visible states and the data or no-data switch to the ExerciseStepModel. onPause unbinds each
 * of those properties again. The owner supplies the browse handlers through the two setter
 * methods.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.exercise.ExerciseStepModel;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberExpression;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

/**
 * This is the header for one average step detail pane, which shows the values of that step.
 *
 */
public class AverageStepHeader extends BorderPane implements ILifecycleComponent {

    /**
     * Icon-only button with no text; its handler comes from setBrowsePreviousAction, and its
     * enabled and visible state is bound in onResume.
     */
    private final Button browsePrevious = new Button(null, SchillerIconViewFactory.createGlyph(
            ESchillerIcon.ANGLE_LEFT));
    private final Button browseNext = new Button(null, SchillerIconViewFactory.createGlyph(
            ESchillerIcon.ANGLE_RIGHT));

    private final Label headerLabel = new Label();
    private final Label durationValue;
    private final Label loadValue;
    private final Label hrValue;
    private final Label spo2Value;
    private final Label borgValue;
    private final Label timeValue;
    private final Label metsValue;
    private final Label bpValue;
    private final Label lactateValue;
    private final Label vesValue;
    private final GridPane valueGrid;
    private final BorderPane noDataPane;

    /**
     * Single source of every value, the title, the background color and the step position shown by
     * this header.
     */
    private final ExerciseStepModel uiModel;
    /**
     * Together with displayedStepCount, this describes the window of steps shown side by side;
     * onResume uses both to show a browse button only on the header at the matching edge of that
     * window.
     */
    private final NumberExpression startIndex;
    private final NumberExpression displayedStepCount;

    /**
     * C'tor.
     *
     * @param uiModel            model.
     * @param startIndex         first one in list.
     * @param displayedStepCount number of displayed steps.
     * @param showCaption        should it show the caption ?
     */
    public AverageStepHeader(ExerciseStepModel uiModel, NumberExpression startIndex,
                             NumberExpression displayedStepCount, boolean showCaption) {
        this.uiModel = uiModel;
        this.startIndex = startIndex;
        this.displayedStepCount = displayedStepCount;
        getStyleClass().add("average-step-header");

        BorderPane header = new BorderPane();
        header.getStyleClass().add("title");
        header.setLeft(browsePrevious);
        header.setCenter(headerLabel);
        header.setRight(browseNext);

        // Keyboard focus traversal skips both browse buttons, so they can only be triggered by
        // pointer or by code.
        browsePrevious.setFocusTraversable(false);
        // The buttons and the title label follow the title bar's height, so all three fill it
        // vertically.
        browsePrevious.prefHeightProperty().bind(header.heightProperty());
        headerLabel.prefHeightProperty().bind(header.heightProperty());
        browseNext.prefHeightProperty().bind(header.heightProperty());
        browseNext.setFocusTraversable(false);

        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        ColumnConstraints col3 = new ColumnConstraints();
        ColumnConstraints col4 = new ColumnConstraints();
        ColumnConstraints col5 = new ColumnConstraints();
        ColumnConstraints col6 = new ColumnConstraints();

        // Only the unit columns (col3 in the left grid, col6 in the right grid) take extra width,
        // so caption and value columns stay at their preferred width and values line up.
        col1.setHgrow(Priority.NEVER);
        col2.setHgrow(Priority.NEVER);
        col3.setHgrow(Priority.ALWAYS);
        col4.setHgrow(Priority.NEVER);
        col5.setHgrow(Priority.NEVER);
        col6.setHgrow(Priority.ALWAYS);

        // Captions are created invisible when showCaption is false, but invisible nodes still take
        // layout space in a GridPane, which is why the caption columns are clamped further down.
        Label phaseCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Phase")); //$NON-NLS-1$
        Label loadCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Load")); //$NON-NLS-1$
        Label hrCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.HR")); //$NON-NLS-1$
        Label spo2Caption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.SpO2")); //$NON-NLS-1$
        Label borgCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Borg")); //$NON-NLS-1$
        Label timeCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Time")); //$NON-NLS-1$
        Label metsCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.METs")); //$NON-NLS-1$
        Label bpCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.BP")); //$NON-NLS-1$
        Label lactateCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Lactate")); //$NON-NLS-1$
        Label vesCaption = createCaptionLabel(showCaption, I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.VES")); //$NON-NLS-1$

        durationValue = createValueLabel();
        loadValue = createValueLabel();
        hrValue = createValueLabel();
        spo2Value = createValueLabel();
        borgValue = createValueLabel();
        timeValue = createValueLabel();
        metsValue = createValueLabel();
        bpValue = createValueLabel();
        lactateValue = createValueLabel();
        vesValue = createValueLabel();

        // When captions are hidden, the METs, VES and Borg names reuse the caption keys and appear
        // as unit text after their values; with captions shown, these unit labels are hidden so
        // the name does not appear twice.
        Label metsUnit = new Label(I18N.translate(AverageStepHeader.class, "AverageStepHeader.METs")); //$NON-NLS-1$
        metsUnit.setVisible(!showCaption);
        Label vesUnit = new Label(I18N.translate(AverageStepHeader.class, "AverageStepHeader.VES")); //$NON-NLS-1$
        vesUnit.setVisible(!showCaption);
        Label borgUnit = new Label(I18N.translate(AverageStepHeader.class, "AverageStepHeader.Borg")); //$NON-NLS-1$
        borgUnit.setVisible(!showCaption);

        ColumnConstraints left = new ColumnConstraints();
        ColumnConstraints right = new ColumnConstraints();

        // The outer grid splits its width 45 to 55 percent between the left and right value grids.
        left.setPercentWidth(45.0);
        right.setPercentWidth(55.0);

        GridPane leftGrid = new GridPane();
        leftGrid.getStyleClass().add("value-grid");
        leftGrid.getColumnConstraints().addAll(col1, col2, col3);

        // Each row is laid out as caption, value, unit; the left grid holds phase, load, HR, SpO2
        // and Borg in rows 0 to 4.
        leftGrid.addRow(0, phaseCaption, durationValue, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Phase.Unit")));
        leftGrid.addRow(1, loadCaption, loadValue, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Load.Unit")));
        leftGrid.addRow(2, hrCaption, hrValue, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.HR.Unit")));
        leftGrid.addRow(3, spo2Caption, spo2Value, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.SpO2.Unit")));
        leftGrid.addRow(4, borgCaption, borgValue, borgUnit);

        GridPane rightGrid = new GridPane();
        rightGrid.getStyleClass().add("value-grid");
        rightGrid.getColumnConstraints().addAll(col4, col5, col6);

        rightGrid.addRow(0, timeCaption, timeValue, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Time.Unit")));
        rightGrid.addRow(1, metsCaption, metsValue, metsUnit);
        rightGrid.addRow(2, bpCaption, bpValue, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.BP.Unit")));
        rightGrid.addRow(3, lactateCaption, lactateValue, new Label(I18N.translate(AverageStepHeader.class,
                "AverageStepHeader.Lactate.Unit")));
        rightGrid.addRow(4, vesCaption, vesValue, vesUnit);

        // Without captions, the caption columns of both grids are capped at zero width so the
        // invisible caption labels do not leave an empty gap before the values.
        if (!showCaption) {
            col1.setMaxWidth(0.0);
            col4.setMaxWidth(0.0);
        }

        valueGrid = new GridPane();
        valueGrid.getStyleClass().add("header-grid");
        valueGrid.getColumnConstraints().addAll(left, right);
        valueGrid.addRow(0, leftGrid, rightGrid);

        noDataPane = new BorderPane();
        noDataPane.setCenter(new Label(I18N.translate(AverageStepHeader.class, "AverageStepHeader.NoData")));

        // The value grid and the no-data pane are overlaid in a StackPane; after onResume, the
        // noDataBinding bindings keep exactly one of them visible.
        setCenter(new StackPane(valueGrid, noDataPane));
        setTop(header);
    }

    /**
     * Creates a styled caption label whose visibility is fixed at construction time and not bound
     * to anything.
     */
    private Label createCaptionLabel(boolean showCaption, String caption) {
        Label label = new Label(caption);
        label.getStyleClass().add("caption-label");
        label.setVisible(showCaption);

        return label;
    }

    private Label createValueLabel() {
        Label label = new Label();
        label.getStyleClass().add("value-label");

        return label;
    }

    /**
     * Reads the model's current background color on every call; used as the compute function of
     * the binding set up in onResume, so it runs again each time that color changes. The empty
     * radii and insets give a square fill covering the whole grid.
     */
    private Background createBackground() {
        return new Background(new BackgroundFill(uiModel.backgroundColorProperty().get(),
                CornerRadii.EMPTY, Insets.EMPTY));
    }

    /**
     * setOnAction holds a single handler, so each call replaces any handler set before.
     */
    public void setBrowsePreviousAction(EventHandler<ActionEvent> action) {
        browsePrevious.setOnAction(action);
    }

    public void setBrowseNextAction(EventHandler<ActionEvent> action) {
        browseNext.setOnAction(action);
    }

    @Override
    public void onResume() {
        // Binds the title and every value label to the model's text properties. These are one-way
        // bindings, so setting any of these label texts directly fails while they are bound.
        headerLabel.textProperty().bind(uiModel.stepNameProperty());
        durationValue.textProperty().bind(uiModel.phaseTimeProperty());
        loadValue.textProperty().bind(uiModel.loadProperty());
        hrValue.textProperty().bind(uiModel.hrProperty());
        spo2Value.textProperty().bind(uiModel.spo2Property());
        borgValue.textProperty().bind(uiModel.borgProperty());
        timeValue.textProperty().bind(uiModel.stepTimeProperty());
        metsValue.textProperty().bind(uiModel.metsProperty());
        bpValue.textProperty().bind(uiModel.bpProperty());
        lactateValue.textProperty().bind(uiModel.lactateProperty());
        vesValue.textProperty().bind(uiModel.vesProperty());

        // The background is recomputed from backgroundColorProperty each time that property
        // changes.
        valueGrid.backgroundProperty().bind(Bindings.createObjectBinding(this::createBackground,
                uiModel.backgroundColorProperty()));

        // Step indices are treated as starting at 1: previous is disabled on step 1 and next is
        // disabled when the index equals stepCount. Visibility limits each button to the edge of
        // the displayed window; for example, with startIndex 4 and displayedStepCount 3, previous
        // shows only on step 5 (5 - 1 = 4), and next only on step 7 (4 + 3).
        browsePrevious.disableProperty().bind(uiModel.stepIndexProperty().isEqualTo(1));
        browsePrevious.visibleProperty().bind(uiModel.stepIndexProperty().subtract(1).isEqualTo(startIndex));
        browseNext.disableProperty().bind(uiModel.stepIndexProperty().isEqualTo(uiModel.stepCountProperty()));
        browseNext.visibleProperty().bind(uiModel.stepIndexProperty().isEqualTo(startIndex.add(displayedStepCount)));

        // The two visibilities are complementary, so the value grid and the no-data message
        // replace each other as noDataBinding changes.
        valueGrid.visibleProperty().bind(uiModel.noDataBinding().not());
        noDataPane.visibleProperty().bind(uiModel.noDataBinding());
    }

    @Override
    public void onPause() {
        // Releases every binding made in onResume; after unbinding, the labels keep their last
        // shown text and the buttons keep their last state.
        headerLabel.textProperty().unbind();
        durationValue.textProperty().unbind();
        loadValue.textProperty().unbind();
        hrValue.textProperty().unbind();
        spo2Value.textProperty().unbind();
        borgValue.textProperty().unbind();
        timeValue.textProperty().unbind();
        metsValue.textProperty().unbind();
        bpValue.textProperty().unbind();
        lactateValue.textProperty().unbind();
        vesValue.textProperty().unbind();
        valueGrid.backgroundProperty().unbind();

        browsePrevious.disableProperty().unbind();
        browsePrevious.visibleProperty().unbind();
        browseNext.disableProperty().unbind();
        browseNext.visibleProperty().unbind();

        noDataPane.visibleProperty().unbind();
        valueGrid.visibleProperty().unbind();
    }

    /**
     * Only delegates to the superclass; the override raises the method from protected to public
     * access.
     */
    @Override
    public double computePrefWidth(double height) {
        return super.computePrefWidth(height);
    }

    @Override
    public double computePrefHeight(double width) {
        return super.computePrefHeight(width);
    }
}

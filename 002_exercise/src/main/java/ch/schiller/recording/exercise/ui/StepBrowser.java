/*
 * Builds an exercise-step panel for a content host: a header bar with previous and next icon
 * buttons around the step title, and a scrollable two-part grid of measurement rows, each a title,
 * a value and an optional unit. The constructor only lays out the nodes. onResume ties the header
 * text, value labels, grid background and button disabling to the ExerciseStepModel, and onPause
 * releases those bindings. Clicking a button runs only the handler passed in through the setters,
 * so moving to another step is left to the caller.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.exercise.ExerciseStepModel;
import ch.schiller.ui.contentheader.IContentHeaderNode;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class StepBrowser implements IContentHeaderNode, ILifecycleComponent {

    /**
     * Every shown value comes from this model's properties, and only the bindings made in onResume
     * read them.
     */
    private final ExerciseStepModel uiModel;
    private final HBox header;
    private final ScrollPane scrollPane;
    private final GridPane gridPane;
    /**
     * The buttons show only a glyph and no text, and they do nothing until a handler is set
     * through setBrowsePreviousAction or setBrowseNextAction.
     */
    private final Button browsePrevious = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_LEFT));
    private final Button browseNext = new Button(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.ANGLE_RIGHT));
    private final Label headerLabel = new Label();

    private final Label phaseLabel;
    private final Label loadLabel;
    private final Label hrLabel;
    private final Label spo2Label;
    private final Label borgLabel;

    private final Label timeLabel;
    private final Label metsLabel;
    private final Label bpLabel;
    private final Label lactateLabel;
    private final Label vesLabel;

    /**
     * The phase row shows this label, which onResume binds to phaseTimeProperty rather than to a
     * property named for duration.
     */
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

    public StepBrowser(final ExerciseStepModel uiModel) {
        this.uiModel = uiModel;

        // Never shrink below the preferred width
        header = new HBox(browsePrevious, headerLabel, browseNext) {
            @Override
            protected double computeMinWidth(double height) {
                // Using the preferred width as the minimum means a parent with less room can't
                // compress the header below what its buttons and label need.
                return computePrefWidth(height);
            }
        };

        header.setId("ExerciseHeaderBox");
        // The title takes all spare width, which keeps the two buttons pinned to the left and
        // right edges.
        HBox.setHgrow(headerLabel, Priority.ALWAYS);
        headerLabel.getStyleClass().add("measurement-header");

        // All three children are bound to the header's height, so the buttons and title stretch to
        // the same height.
        browsePrevious.prefHeightProperty().bind(header.heightProperty());
        headerLabel.prefHeightProperty().bind(header.heightProperty());
        browseNext.prefHeightProperty().bind(header.heightProperty());

        // These are three columns for each inner grid. The middle value column grows while the
        // title and unit columns keep their natural width.
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        ColumnConstraints col3 = new ColumnConstraints();
        ColumnConstraints col4 = new ColumnConstraints();
        ColumnConstraints col5 = new ColumnConstraints();
        ColumnConstraints col6 = new ColumnConstraints();

        col1.setHgrow(Priority.NEVER);
        col2.setHgrow(Priority.ALWAYS);
        col3.setHgrow(Priority.NEVER);
        col4.setHgrow(Priority.NEVER);
        col5.setHgrow(Priority.ALWAYS);
        col6.setHgrow(Priority.NEVER);

        // Each title text is translated once here and set as plain text, not bound, so it won't
        // change later by itself.
        phaseLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.Phase"));
        loadLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.Load"));
        hrLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.HR"));
        spo2Label = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.SpO2"));
        borgLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.Borg"));

        timeLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.Time"));
        metsLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.METs"));
        bpLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.BP"));
        lactateLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.Lactate"));
        vesLabel = createTitleLabel(I18N.translate(StepBrowser.class, "StepBrowser.VES"));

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

        ColumnConstraints left = new ColumnConstraints();
        ColumnConstraints right = new ColumnConstraints();

        // The outer grid splits its width between the two sub-grids, for example 1000 px of width
        // becomes about 420 px on the left and 580 px on the right.
        left.setPercentWidth(42);
        right.setPercentWidth(58);

        GridPane leftGrid = new GridPane() {
            @Override
            protected double computeMinWidth(double height) {
                return computePrefWidth(height);
            }
        };
        leftGrid.getStyleClass().add("value-grid");
        leftGrid.getColumnConstraints().addAll(col1, col2, col3);

        // Each row is title, value, unit; the unit labels are created inline and never referenced
        // again.
        leftGrid.addRow(0, phaseLabel, durationValue, new Label(I18N.translate(StepBrowser.class, "StepBrowser.Phase.Unit")));
        leftGrid.addRow(1, loadLabel, loadValue, new Label(I18N.translate(StepBrowser.class, "StepBrowser.Load.Unit")));
        leftGrid.addRow(2, hrLabel, hrValue, new Label(I18N.translate(StepBrowser.class, "StepBrowser.HR.Unit")));
        leftGrid.addRow(3, spo2Label, spo2Value, new Label(I18N.translate(StepBrowser.class, "StepBrowser.SpO2.Unit")));
        // Borg, METs and VES rows have no unit label, so their third cell stays empty.
        leftGrid.addRow(4, borgLabel, borgValue);

        GridPane rightGrid = new GridPane() {
            @Override
            protected double computeMinWidth(double height) {
                return computePrefWidth(height);
            }
        };
        rightGrid.getStyleClass().add("value-grid");
        rightGrid.getColumnConstraints().addAll(col4, col5, col6);

        rightGrid.addRow(0, timeLabel, timeValue, new Label(I18N.translate(StepBrowser.class, "StepBrowser.Time.Unit")));
        rightGrid.addRow(1, metsLabel, metsValue);
        rightGrid.addRow(2, bpLabel, bpValue, new Label(I18N.translate(StepBrowser.class, "StepBrowser.BP.Unit")));
        rightGrid.addRow(3, lactateLabel, lactateValue, new Label(I18N.translate(StepBrowser.class, "StepBrowser.Lactate.Unit")));
        rightGrid.addRow(4, vesLabel, vesValue);

        // The outer grid holds both sub-grids side by side in one row, and its background colour
        // is bound from the model in onResume.
        gridPane = new GridPane() {
            @Override
            protected double computeMinWidth(double height) {
                return computePrefWidth(height);
            }
        };
        gridPane.getColumnConstraints().addAll(left, right);
        gridPane.addRow(0, leftGrid, rightGrid);
        gridPane.getStyleClass().add("measurement-grid");

        scrollPane = new ScrollPane(gridPane) {
            @Override
            protected double computeMinWidth(double height) {
                return computePrefWidth(height);
            }
        };
        // With fitToWidth the content tracks the viewport width and the horizontal bar is never
        // shown, so the panel only scrolls vertically.
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setFitToWidth(true);
    }

    @Override
    public HBox getHeader() {
        // The same header instance is returned on every call, so bindings made in onResume stay
        // attached to what the host shows.
        return header;
    }

    @Override
    public Region getContent() {
        // The host gets the scroll pane, not the grid, so scrolling wraps the whole measurement
        // area.
        return scrollPane;
    }

    private Label createTitleLabel(final String text) {
        Label label = new Label(text);
        label.getStyleClass().add("title-label");
        return label;
    }

    private Label createValueLabel() {
        Label label = new Label();
        label.getStyleClass().add("value-label");
        return label;
    }

    private Background getBackground() {
        // A new Background is built from the model's current colour, with square corners and no
        // insets, each time the binding in onResume recomputes.
        return new Background(new BackgroundFill(uiModel.backgroundColorProperty().get(), CornerRadii.EMPTY, Insets.EMPTY));
    }

    public void setBrowsePreviousAction(EventHandler<ActionEvent> action) {
        // This replaces any handler set before; the browser itself never changes the step index.
        browsePrevious.setOnAction(action);
    }

    public void setBrowseNextAction(EventHandler<ActionEvent> action) {
        browseNext.setOnAction(action);
    }

    @Override
    public void onResume() {
        // Binding here rather than in the constructor keeps the labels attached to the model only
        // between onResume and onPause.
        headerLabel.textProperty().bind(uiModel.stepNameWithIndexProperty());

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

        // backgroundColorProperty is passed as the dependency, so any colour change invalidates
        // the binding and getBackground runs again.
        gridPane.backgroundProperty().bind(Bindings.createObjectBinding(this::getBackground, uiModel.backgroundColorProperty()));

        // Step index is 1-based; disable browsing at either end or when there are no steps
        browsePrevious.disableProperty().bind(uiModel.stepIndexProperty().isEqualTo(1).or(uiModel.stepCountProperty().isEqualTo(0)));
        // With stepCount 5, index 5 disables next and index 1 disables previous. With stepCount 1
        // both are disabled, and with stepCount 0 the count check disables both whatever the index
        // is.
        browseNext.disableProperty().bind(uiModel.stepIndexProperty().isEqualTo(uiModel.stepCountProperty()).or(uiModel.stepCountProperty().isEqualTo(0)));
    }

    @Override
    public void onPause() {
        // After unbinding, each label keeps the last text it showed until the next onResume binds
        // it again.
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

        // The grid keeps its last background and the buttons keep their last disabled state, so a
        // paused view still looks like the step it showed.
        gridPane.backgroundProperty().unbind();

        browsePrevious.disableProperty().unbind();
        browseNext.disableProperty().unbind();
    }
}

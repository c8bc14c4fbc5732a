package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.ui.Dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Skin;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.util.Callback;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom table for the spirometry measurement data.
 *
 */
public final class MeasurementTable extends TableView<ENumericSignal> {

    /**
     * Static LOG.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MeasurementTable.class);

    /**
     * Style class to identify columns that are part of the PRE data.
     */
    private static final String PRE_COLUMN_STYLECLASS = "pre-column";

    /**
     * Style class to identify columns that are part of the POST data.
     */
    private static final String POST_COLUMN_STYLECLASS = "post-column";

    /**
     * Property indicating whether trials can be deleted or not.
     */
    private final BooleanProperty deleteEnabled = new SimpleBooleanProperty(false);

    /**
     * Property indicating whether POST is available or not.
     */
    private final BooleanProperty postAvailable = new SimpleBooleanProperty(false);

    /**
     * Property indicating whether the deviation from reference is shown.
     */
    private final BooleanProperty showReferenceDeviation = new SimpleBooleanProperty(true);

    /**
     * Property indicating whether the z-score is shown.
     */
    private final BooleanProperty showZScore = new SimpleBooleanProperty(true);

    /**
     * Property indicating the overall spirometry data type.
     */
    private final ObjectProperty<ESpirometryDataType> dataType = new SimpleObjectProperty<>(
            ESpirometryDataType.PrePost);

    /**
     * Property holding the overall number of trials.
     */
    private final IntegerProperty trialCount = new SimpleIntegerProperty();

    /**
     * List of available columns. We have to keep a reference for showing meta information at the right time. At the
     * time of initializing the super class, there aren't any columns.
     */
    private final List<TableColumn<ENumericSignal, ?>> columns = new ArrayList<>();

    /**
     * List of the colors to take fo displaying the check values of each PRE trial.
     */
    private final List<String> preColors = new ArrayList<>();

    /**
     * List of the colors to take fo displaying the check values of each POST trial.
     */
    private final List<String> postColors = new ArrayList<>();

    /**
     * Property containing the index of the PRE trial that is best.
     */
    private final IntegerProperty bestPreTrialIndex = new SimpleIntegerProperty(-1);

    /**
     * Property containing the index of the POST trial that is best.
     */
    private final IntegerProperty bestPostTrialIndex = new SimpleIntegerProperty(-1);

    /**
     * Consumer that is called when a trial is deleted.
     */
    private Optional<Consumer<Pair<ESpirometryDataType, Integer>>> deleteConsumer = Optional.empty();

    /**
     * Reference to the data provider.
     */
    private SpirometryDataProvider dataProvider;

    /**
     * Creates a measurement table.
     */
    public MeasurementTable() {
        super();

        setId("SpirometryMeasurementTable");
        getStyleClass().add("spirometry-measurement-table");

        dataType.addListener((obs, oldValue, newValue) -> {
            // Data type and trial count change the column set and widths, so the table is rebuilt
            // and then refitted once layout has run.
            rebuildColumns();
            Platform.runLater(MeasurementTable.this::autoFitContent);
        });
        trialCount.addListener((obs, oldValue, newValue) -> {
            rebuildColumns();
            Platform.runLater(MeasurementTable.this::autoFitContent);
        });

        // Toggling optional columns rebuilds without an extra refit.
        showReferenceDeviation.addListener((obs, oldValue, newValue) -> {
            rebuildColumns();
        });
        showZScore.addListener((obs, oldValue, newValue) -> {
            rebuildColumns();
        });

        rebuildColumns();

        // Attached after the first rebuildColumns, so the initial fill is not seen as a
        // replacement. Every later rebuild must leave columns in step with getColumns(), because
        // this listener restores from it.
        getColumns().addListener(new ColumnListener());
        // New or removed rows can change the content width, so columns are refitted after the
        // change is processed.
        getItems().addListener((javafx.collections.ListChangeListener<ENumericSignal>) e -> {
            Platform.runLater(MeasurementTable.this::autoFitContent);
        });

        getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Cell selection lets FocusListener tell which column was focused and select it as a
        // whole.
        getSelectionModel().setCellSelectionEnabled(true);

        getFocusModel().focusedCellProperty().addListener(new FocusListener());
    }

    /**
     * @param dataProvider
     *            the data provider to set
     */
    public void setDataProvider(final SpirometryDataProvider dataProvider) {
        this.dataProvider = dataProvider;

        // Rebuilding recreates the columns, so every cell asks the new provider for its value.
        this.rebuildColumns();
        Platform.runLater(MeasurementTable.this::autoFitContent);
    }

    /**
     * @param preColors
     *            Color values to take for the pre columns' check values.
     * @param postColors
     *            Color values to take for the post columns' check values.
     */
    public void setColors(final List<String> preColors, final List<String> postColors) {
        // The given lists are copied into the table's own lists, then the columns are rebuilt,
        // since the trial column count and colors depend on them.
        this.preColors.clear();
        this.preColors.addAll(preColors);
        this.postColors.clear();
        this.postColors.addAll(postColors);

        this.rebuildColumns();
    }

    /**
     * Selects the previous PRE or POST trial column, depending on the current selection.
     */
    public void selectPreviousTrialColumn() {
        final List<TablePosition> selectedCells = getSelectionModel().getSelectedCells();

        // With nothing selected the search starts at the last column, otherwise just left of the
        // first selected cell. For example, with 12 columns and no selection it starts at 11; with
        // a cell in column 0 it starts at -1, the loop is skipped and the selection is cleared.
        final int startIdx = (selectedCells.isEmpty() ? columns.size() : selectedCells.get(0).getColumn()) - 1;
        final int endIdx = 0;
        for (int colIdx = startIdx; colIdx >= endIdx; colIdx--) {
            final TableColumn<ENumericSignal, ?> column = columns.get(colIdx);

            if (column instanceof AbstractTrialColumn) {
                getSelectionModel().clearSelection();
                // Focusing row 0 makes FocusListener select the entire trial column; the selection
                // was cleared first so only that column stays selected.
                getFocusModel().focus(0, column);
                refresh();
                return;
            }
        }

        // No trial column lies to the left, so the selection is dropped rather than kept.
        getSelectionModel().clearSelection();
    }

    /**
     * Selects the following PRE or POST trial column, depending on the current selection.
     */
    public void selectNextTrialColumn() {
        final List<TablePosition> selectedCells = getSelectionModel().getSelectedCells();

        // With nothing selected the search starts at column 0, otherwise just right of the first
        // selected cell. If that cell is in the last column, the start equals the size and the
        // selection is cleared.
        final int startIdx = selectedCells.isEmpty() ? 0 : selectedCells.get(0).getColumn() + 1;
        final int endIdx = columns.size() - 1;
        for (int colIdx = startIdx; colIdx <= endIdx; colIdx++) {
            final TableColumn<ENumericSignal, ?> column = columns.get(colIdx);

            if (column instanceof AbstractTrialColumn) {
                getSelectionModel().clearSelection();
                getFocusModel().focus(0, column);
                refresh();
                return;
            }
        }

        getSelectionModel().clearSelection();

    }

    /**
     * Sets the {@link Consumer} that is called when a trial is deleted.
     *
     * @param deleteConsumer
     *            the deleteConsumer to set
     */
    public void setDeleteConsumer(@Nonnull final Consumer<Pair<ESpirometryDataType, Integer>> deleteConsumer) {
        // Until this is called, confirmed deletes are dropped.
        this.deleteConsumer = Optional.of(deleteConsumer);
    }

    /** @return A property indicating whether POST is available or not. */
    public BooleanProperty postAvailableProperty() {
        return postAvailable;
    }

    /** @return A property indicating whether trials can be deleted or not. */
    public BooleanProperty deleteEnabledProperty() {
        return deleteEnabled;
    }

    /** @return the showReferenceDeviation */
    public BooleanProperty showReferenceDeviationProperty() {
        return showReferenceDeviation;
    }

    /** @return the showZScore */
    public BooleanProperty showZScoreProperty() {
        return showZScore;
    }

    /** @return A property indicating which type of table is desired. */
    public ObjectProperty<ESpirometryDataType> dataTypeProperty() {
        return dataType;
    }

    /** @return A property indicating the overall number of trials. */
    public IntegerProperty trialCountProperty() {
        return trialCount;
    }

    /** @return the bestPreTrialIndex */
    public IntegerProperty bestPreTrialIndexProperty() {
        return bestPreTrialIndex;
    }

    /** @return the bestPostTrialIndex */
    public IntegerProperty bestPostTrialIndexProperty() {
        return bestPostTrialIndex;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MeasurementTableSkin(this);
    }

    /**
     * Rebuilds the columns requested.
     */
    private void rebuildColumns() {
        // The reference list is emptied first and refilled only at the end, after every column
        // exists and sorting is off, so it always matches the finished layout.
        columns.clear();
        getColumns().clear();

        getColumns().add(new SignalUnitColumn());

        // Reference measurement values for the signal are allways shown first.
        getColumns().add(new ReferenceColumn());
        getColumns().add(new LowerLimitColumn());

        // Add the columns according to the selected data layout.
        switch (dataType.get()) {
        case PrePost:
            addPrePostColumns();
            break;
        case Pre:
            addPreColumns();
            break;
        case Post:
            addPostColumns();
            break;
        default:
            // A null data type fails earlier, with a NullPointerException from the enum switch.
            throw new IllegalStateException("Invalid data type: " + dataType.get());
        }

        // Columns are not sortable.
        getColumns().forEach(column -> column.setSortable(false));
        columns.addAll(getColumns());
    }

    /** Adds PRE trial columns. */
    private void addPreColumns() {
        getColumns().add(new BestPreColumn());
        if (showReferenceDeviation.get()) {
            getColumns().add(new PreToRefRatioColumn());
        }
        if (showZScore.get()) {
            getColumns().add(new BestPreZScoreColumn());
        }
        // Trial columns are capped by both the trial count and the number of colors. For example,
        // 8 trials with 3 PRE colors give 3 columns, so setColors must supply a color per trial.
        for (int idx = 0; idx < trialCount.get(); idx++) {
            if (idx >= preColors.size()) {
                break;
            }

            // Add the column for the PRE trial.
            getColumns().add(new PreTrialColumn(idx, preColors.get(idx), bestPreTrialIndex));
        }
    }

    /** Adds POST trial columns. */
    private void addPostColumns() {
        getColumns().add(new BestPostColumn());
        if (showReferenceDeviation.get()) {
            getColumns().add(new PostToRefRatioColumn());
        }
        if (showZScore.get()) {
            getColumns().add(new BestPostZScoreColumn());
        }
        for (int idx = 0; idx < trialCount.get(); idx++) {
            if (idx >= postColors.size()) {
                break;
            }

            // Add the column for the POST trial.
            getColumns().add(new PostTrialColumn(idx, postColors.get(idx), bestPostTrialIndex));
        }
        // In the POST layout the best PRE value and the PRE/POST ratio follow the POST trials.
        getColumns().add(new BestPreColumn());
        getColumns().add(new PreToPostRatioColumn());
    }

    /** Adds PRE/POST trial columns. */
    private void addPrePostColumns() {
        // Add column(s) for the PRE trial.
        getColumns().add(new BestPreColumn());
        if (showReferenceDeviation.get()) {
            getColumns().add(new PreToRefRatioColumn());
        }
        if (showZScore.get()) {
            getColumns().add(new BestPreZScoreColumn());
        }

        // Add the POST trial column.
        getColumns().add(new BestPostColumn());
        if (showReferenceDeviation.get()) {
            getColumns().add(new PostToRefRatioColumn());
        }
        if (showZScore.get()) {
            getColumns().add(new BestPostZScoreColumn());
        }

        getColumns().add(new PreToPostRatioColumn());
    }

    /** Resizes columns to fit the content. */
    private void autoFitContent() {
        // Errors are logged and swallowed, because this runs from Platform.runLater where an
        // exception would reach no caller.
        try {
            final MeasurementTableSkin skin = (MeasurementTableSkin) getSkin();
            // Before the table is shown there is no skin yet, and resizing is skipped.
            if (skin == null) {
                return;
            }

            for (final TableColumn<ENumericSignal, ?> column : Collections.unmodifiableList(getColumns())) {
                // Eventually re-created skin has been changed and new columns had
                // been queued ...
                if (!getColumns().contains(column)) {
                    return;
                }

                ((MeasurementTableSkin) getSkin()).resizeColumnToFitContent(column, -1);
            }
        } catch (final Exception ex) {
            LOG.error("Error while resizing columns", ex);
        }
    }

    /**
     * Column for a base trial, either PRE or POST.
     */
    private abstract class AbstractTrialColumn extends AbstractNumberColumn {
        /**
         * Index of the trial, starting at 0.
         */
        private final int index;

        /**
         * Property to indicate if this is the best trial for the respective type.
         */
        private final IntegerProperty bestTrialIndex;

        /**
         * Creates a trial column.
         *
         * @param dataType
         *            Data type of the column
         * @param index
         *            Index number of the trial
         * @param color
         *            Color for title and min/max values.
         * @param bestTrialIndex
         *            Property pointing to the index of the best trial value.
         */
        public AbstractTrialColumn(final ESpirometryDataType dataType, final int index, final String color,
            final IntegerProperty bestTrialIndex) {
            // No text title; the label with the delete button, set as graphic below, serves as the
            // header.
            super(null);

            this.index = index;
            this.bestTrialIndex = bestTrialIndex;

            // Set the cell factory.
            setCellFactory(new TrialCellFactory(color));

            // Create the delete button.
            final String baseId = dataType.name() + "Trial" + (index + 1);
            final Button deleteButton = new Button(null, ESchillerIcon.TRASH.createIconLabel());
            deleteButton.getStyleClass().add("delete-button");
            deleteButton
                    .setOnAction(e -> Dialogs.showConfirmation(
                        I18N.translate(AbstractTrialColumn.class, "DeleteTrialDialog.Title", dataType.name().toUpperCase(),
                            index + 1),
                        I18N.translate(AbstractTrialColumn.class, "DeleteTrialDialog.Text", dataType.name().toUpperCase(),
                            index + 1),
                        "DeleteTrialDialog").filter(type -> type.getButtonData() == ButtonBar.ButtonData.YES).ifPresent(type -> {
                            // deleteEnabled is checked again after confirmation, since it may have
                            // changed while the dialog was open. Without a consumer the confirmed
                            // delete does nothing. The consumer gets the 0-based index, while the
                            // dialog shows index + 1.
                            if (deleteEnabled.get() && deleteConsumer.isPresent()) {
                                deleteConsumer.get().accept(Pair.of(dataType, index));
                            }
                        }));
            // When POST data exists, only POST trials show a delete button; without POST, every
            // trial does, as long as deleting is enabled.
            deleteButton.visibleProperty()
                    .bind(Bindings.createBooleanBinding(() -> deleteEnabled.get()
                            && (!postAvailable.get() || postAvailable.get() && dataType == ESpirometryDataType.Post),
                        deleteEnabled, postAvailable));
            // Binding managed to visible lets a hidden button give up its space in the title
            // label.
            deleteButton.managedProperty().bind(deleteButton.visibleProperty());
            deleteButton.setId(baseId + "Button");

            // Create the column title.
            final Label label = new Label(
                    I18N.translate(AbstractTrialColumn.class, "AbstractTrialColumn.Trial.Text", index + 1));
            label.setId(baseId + "Label");
            label.setStyle("-fx-text-fill: " + color);
            label.setContentDisplay(ContentDisplay.RIGHT);
            label.setGraphic(deleteButton);

            setGraphic(label);

            // Checks whether this is the best trial of its respective type (PRE or POST) and enables the
            // best-column style if so.
            bestTrialIndex.addListener((obs, oldValue, newValue) -> checkIfBest());
            // Applies the current best index at once; the listener only covers later changes.
            checkIfBest();
        }

        /** Checks if this is the best column an adds respective style class. */
        private void checkIfBest() {
            // The default index of -1 matches no column, so no trial is marked best until an index
            // is set.
            if (bestTrialIndex.get() == index) {
                getStyleClass().add("best-column");
            } else {
                // removeAll drops every copy of the class, because the style class list can hold
                // duplicates.
                getStyleClass().removeAll("best-column");
            }
        }
    }

    /**
     * Cell factory for displaying trial values.
     */
    private class TrialCellFactory implements Callback<TableColumn<ENumericSignal, String>, TableCell<ENumericSignal, String>> {
        /**
         * Color to take for displaying trial values.
         */
        private final String color;

        /**
         * Creates a cell factory for a trial column.
         *
         * @param color
         *            Color to take for displaying trial values.
         */
        private TrialCellFactory(final String color) {
            this.color = color;
        }

        @Override
        public TableCell<ENumericSignal, String> call(final TableColumn<ENumericSignal, String> param) {
            return new TableCell<ENumericSignal, String>() {
                @Override
                protected void updateItem(final String text, final boolean empty) {
                    super.updateItem(text, empty);

                    // The color is set on every update, including empty cells, so reused cells
                    // always carry this column's color.
                    setStyle("-fx-text-fill: " + color);
                    if (text != null && !empty) {
                        setText(text);
                    } else {
                        setText(null);
                    }
                }
            };
        }

    }

    /**
     * Column displaying properties and values for a trial measurement.
     */
    private class PreTrialColumn extends AbstractTrialColumn {
        /**
         * Creates a table column for a trial.
         *
         * @param index
         *            Index number of the trial
         * @param color
         *            Color used for the title and boundary value cells.
         * @param bestTrialIndex
         *            Property pointing to the index of the best trial value.
         */
        public PreTrialColumn(final int index, final String color, final IntegerProperty bestTrialIndex) {
            super(ESpirometryDataType.Pre, index, color, bestTrialIndex);
            // A new, unbound property is created on every request, so changed provider data shows
            // only when cells are refreshed or the columns are rebuilt. Without a data provider
            // the cell stays empty.
            this.setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(
                                dataProvider.getPreTrialValueAsString(param.getValue(), index))
                        : null);
        }
    }

    /**
     * Column displaying properties and values for a trial measurement.
     */
    private class PostTrialColumn extends AbstractTrialColumn {
        /**
         * Creates a table column for a trial.
         *
         * @param index
         *            Index number of the trial
         * @param color
         *            Color used for the title and boundary value cells.
         * @param bestTrialIndex
         *            Property pointing to the index of the best trial value.
         */
        public PostTrialColumn(final int index, final String color, final IntegerProperty bestTrialIndex) {
            super(ESpirometryDataType.Post, index, color, bestTrialIndex);
            this.setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(
                                dataProvider.getPostTrialValueAsString(param.getValue(), index))
                        : null);
        }
    }

    /**
     * Column for the signal name and measurement unit.
     */
    private class SignalUnitColumn extends TableColumn<ENumericSignal, String> {

        /**
         * Constructor.
         */
        public SignalUnitColumn() {
            super();

            getStyleClass().add("signal-column");

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getSignalName(param.getValue()) + ' '
                                + dataProvider.getSignalUnitAsString(param.getValue()))
                        : null);
        }
    }

    /**
     * Column for the reference value.
     */
    private class ReferenceColumn extends AbstractNumberColumn {
        /**
         * Creates the reference value column.
         */
        public ReferenceColumn() {
            super("Ref");

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getReferenceAsString(param.getValue()))
                        : null);
        }
    }

    /**
     * Column for the lower limit of normal.
     */
    private class LowerLimitColumn extends AbstractNumberColumn {
        /**
         * Creates the lower limit column.
         */
        public LowerLimitColumn() {
            super("LLN");

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getLowerLimitAsString(param.getValue()))
                        : null);
        }
    }

    /**
     * Column for showing the best PRE value of the trial with the highest PRE.
     */
    private class BestPreColumn extends AbstractNumberColumn {
        /**
         * Creates the best PRE column.
         */
        public BestPreColumn() {
            super("Pre");
            getStyleClass().add(PRE_COLUMN_STYLECLASS);

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getBestPreAsString(param.getValue()))
                        : null);
        }
    }

    /**
     * Column for showing the best POST value of the trial with the highest POST.
     */
    private class BestPostColumn extends AbstractNumberColumn {
        /**
         * Creates the best POST column.
         */
        public BestPostColumn() {
            super("Post");
            getStyleClass().add(POST_COLUMN_STYLECLASS);

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getBestPostAsString(param.getValue()))
                        : null);
        }
    }

    /** Column for showing the PRE to POST ration. */
    private class PreToPostRatioColumn extends AbstractNumberColumn {

        /**
         * Creates the PRE to POST ratio column.
         */
        public PreToPostRatioColumn() {
            super("%Diff");

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getPrePostRatioAsString(param.getValue()))
                        : null);
        }
    }

    /** Column for showing the PRE to REF ration. */
    private class PreToRefRatioColumn extends AbstractNumberColumn {

        /**
         * Creates the PRE to REF ratio column.
         */
        public PreToRefRatioColumn() {
            super("%Ref");
            getStyleClass().add(PRE_COLUMN_STYLECLASS);

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getBestPreToRefRatioAsString(param.getValue()))
                        : null);
        }
    }

    /** Column for showing the POST to REF ration. */
    private class PostToRefRatioColumn extends AbstractNumberColumn {

        /**
         * Creates the POST to REF ratio column.
         */
        public PostToRefRatioColumn() {
            super("%Ref");

            getStyleClass().add("post-column");

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getBestPostToRefRatioAsString(param.getValue()))
                        : null);
        }
    }

    /** Column for showing the PRE z-score. */
    private class BestPreZScoreColumn extends AbstractNumberColumn {

        /**
         * Creates the PRE z-score column.
         */
        public BestPreZScoreColumn() {
            super("Z-Score");
            getStyleClass().add(PRE_COLUMN_STYLECLASS);

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getBestPreZScoreAsString(param.getValue()))
                        : null);
        }
    }

    /** Column for showing the POST z-score. */
    private class BestPostZScoreColumn extends AbstractNumberColumn {

        /**
         * Creates the POST z-score column.
         */
        public BestPostZScoreColumn() {
            super("Z-Score");
            getStyleClass().add(POST_COLUMN_STYLECLASS);

            setCellValueFactory(
                param -> param != null && param.getValue() != null && dataProvider != null
                        ? new SimpleStringProperty(dataProvider.getBestPostZScoreAsString(param.getValue()))
                        : null);
        }
    }

    /**
     * Simple column which just aligns the numbers to the right.
     */
    private abstract class AbstractNumberColumn extends TableColumn<ENumericSignal, String> {

        /**
         * Creates a right-aligned number column.
         *
         * @param columnTitle
         *            Title of the column.
         */
        public AbstractNumberColumn(final String columnTitle) {
            super(columnTitle);

            setCellFactory(column -> {
                final TableCell<ENumericSignal, String> cell = new TableCell<ENumericSignal, String>() {
                    @Override
                    protected void updateItem(final String text, final boolean empty) {
                        super.updateItem(text, empty);

                        // Cells are reused, so empty or null items must clear the text left from
                        // an earlier row.
                        if (text != null && !empty) {
                            setText(text);
                        } else {
                            setText(null);
                        }
                    }
                };
                cell.setAlignment(Pos.CENTER_RIGHT);
                return cell;
            });
        }
    }

    /**
     * Listener that is set on the table view to erase the column selection, while focusing individual table cells.
     */
    private class FocusListener implements ChangeListener<TablePosition> {
        /** Flag used for detecting whether the current event is a recursive call (on selection). */
        private boolean suspended = false;

        @Override
        public void changed(final ObservableValue<? extends TablePosition> observable, final TablePosition oldValue,
            final TablePosition newValue) {
            if (suspended) {
                return;
            }
            // selectRange and clearSelection can move the focus again and call back into this
            // listener; the flag ignores those nested calls.
            suspended = true;

            final TableColumn<ENumericSignal, ?> column = newValue.getTableColumn();
            if (column instanceof AbstractTrialColumn) {
                // Focusing any cell of a trial column selects that whole column, from row 0 to the
                // item count.
                getSelectionModel().selectRange(0, column, getItems().size(), column);
            } else {
                final TableViewSelectionModel<ENumericSignal> selectionModel = getSelectionModel();
                // Deferred so the selection is cleared after the current focus and selection
                // handling has finished, not while it is still running.
                Platform.runLater(selectionModel::clearSelection);
            }

            suspended = false;
        }

    }

    /**
     * Column change listener that checks if columns have been replaces.
     */
    private class ColumnListener implements ListChangeListener<TableColumn<ENumericSignal, ?>> {

        /**
         * Flag indicating that the change event is a recursive call.
         */
        private boolean suspended;

        @Override
        public void onChanged(final javafx.collections.ListChangeListener.Change<? extends TableColumn<ENumericSignal, ?>> change) {
            // Only the first sub-change is inspected, so a batch whose first part is not a
            // replacement leaves the columns as they are.
            change.next();

            if (change.wasReplaced() && !suspended) {
                suspended = true;

                // A replacement in the live column list (such as a reorder) is undone by restoring
                // the order kept in columns. The flag stops the change fired by setAll from
                // re-entering this block.
                MeasurementTable.this.getColumns().setAll(columns);

                suspended = false;
            }
        }

    }
}

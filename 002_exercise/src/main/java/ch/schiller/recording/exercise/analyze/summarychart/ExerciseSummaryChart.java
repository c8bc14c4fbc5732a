/*
 * Draws the exercise trend curves for load, METs and heart rate against time in milliseconds. It
 * overlays one blood pressure item per NIBP event and a pair of load and background polygons for
 * each subrecord step. onResume binds the scale and event list to the model and listens to its
 * trend sample lists; onPause undoes exactly those steps and clears the chart, so the two calls
 * must stay paired. Each accepted event list change rescales the x axis, then rebuilds the BP
 * items and polygons. In editable mode, clicks open a blood pressure dialog that adds or edits
 * NIBP events, which are written back to the model and passed to ExerciseBPUpdater.
 */
package ch.schiller.recording.exercise.analyze.summarychart;

import ch.schiller.commons.Pair;
import ch.schiller.commons.fx.EqualityGuardChangeListener;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.fx.components.dialog.BloodPressureDialog;
import ch.schiller.recording.exercise.ExerciseBPUpdater;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.ui.TimeAxisConverter;
import ch.schiller.ui.chart.SampleListChart;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.ButtonBar;
import javafx.scene.effect.Glow;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * Implements ILifecycleComponent: the chart holds no model bindings or listeners until onResume is
 * called.
 */
public final class ExerciseSummaryChart extends SampleListChart implements ILifecycleComponent {

  /**
   * The resolution for the METs.
   */
  private static final Resolution METS_RESOLUTION = Resolution.create(1, EResolution.DECI);

  /**
   * Get the event list which includes the exercise events.
   */
  private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();

  /**
   * The items for blood pressure frames.
   */
  private final ObservableList<BloodPressureChartItem> bpItems = FXCollections.observableArrayList();

  /**
   * The load polygon list.
   */
  private final List<LoadPolygon> loadPolygons = new ArrayList<>();

  /**
   * The background polygon list.
   */
  private final List<BackgroundPolygon> backPolygons = new ArrayList<>();

  /**
   * The rectangle covering the editable area.
   */
  private final Rectangle editableRectangle = new Rectangle();

  /**
   * The configured scale.
   */
  private final ObjectProperty<EExerciseSummaryChartScale> scale = new SimpleObjectProperty<>(EExerciseSummaryChartScale._200);

  /**
   * Gives information if the chart must be editable or not, initially unset.
   */
  private final BooleanProperty editable = new SimpleBooleanProperty();

  /**
   * The data model containing the series data
   */
  private final IExerciseEcgModel dataModel;

  /**
   * Listener reacting to trend data changes of the data model.
   */
  private final ListChangeListener<IImmutableSampleList2D> trendDataListener = change -> updateTrendDataFromModel();

  /**
   * Is called if double click occured on chart.
   */
  private Consumer<MouseEvent> doubleClickConsumer;

  /**
   * Creates a summary chart for exercise files.
   *
   * @param dataModel The model containing all series data.
   */
  public ExerciseSummaryChart(final IExerciseEcgModel dataModel) {
    // The x axis has a fixed lower bound of 0 and no auto-ranging, so updateXAxisScale alone sets
    // its tick unit and upper bound.
    super();
    this.dataModel = dataModel;
    setAnimated(false);
    getStyleClass().add("exercise-summary-chart");

    getXAxis().setAnimated(false);
    getXAxis().setLowerBound(0);
    getXAxis().setTickLabelFormatter(new TimeAxisConverter(getXAxis()));
    getXAxis().setAutoRanging(false);
    xResolutionProperty().set(Resolution.ONE_MILLI);

    getYAxis().setAnimated(false);
    getYAxis().setAutoRanging(false);
    // Tick unit and y bounds are bound to the scale enum, so a scroll or a model change of the
    // scale rescales the y axis with no explicit call; setting these bounds directly would fail
    // while they are bound.
    getYAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(() -> scale.get().getTick(), scale));
    getYAxis().lowerBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMin(), scale));
    getYAxis().upperBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMax(), scale));
    // The rebuild runs in this order so that the BP items and polygons lay themselves out against
    // the new x upper bound; the change is first checked with EventListUtils::equals.
    eventList.addListener(new EqualityGuardChangeListener<>(EventListUtils::equals, (o, oldValue, newValue) -> {
      updateXAxisScale();
      createBPItems(newValue);
      buildPolygons(newValue);
    }));
    setOnScroll(scrollEvent -> onScroll(scrollEvent));
    setOnMouseClicked(mouseEvent -> onClick(mouseEvent));

    editable.addListener((o, oldValue, newValue) -> updateLayerInfos());
    // The listener fires only on change, so this call gives the series their initial colours.
    updateLayerInfos();

    // The transparent rectangle is the hit area for adding BP events in addBPEvent; its bounds are
    // bound in buildPolygons.
    getPlotChildren().add(editableRectangle);
    editableRectangle.setFill(Color.TRANSPARENT);
    editableRectangle.cursorProperty().bind(Bindings.when(editable).then(Cursor.CROSSHAIR).otherwise(Cursor.DEFAULT));
  }

  /**
   * Access to the editable property.
   *
   * @return See javadoc of field.
   */
  public BooleanProperty editableProperty() {
    return editable;
  }

  public void setOnDoubleClick(final Consumer<MouseEvent> doubleClickConsumer) {
    this.doubleClickConsumer = doubleClickConsumer;
  }

  /**
   * Called on resume lifecycle.
   */
  @Override
  public void onResume() {
    // This binding is bidirectional, so a scale picked by scrolling is stored in the model, and
    // the model's value wins at bind time.
    scale.bindBidirectional(dataModel.summaryChartScaleProperty());
    eventList.bind(dataModel.latestEventListProperty());
    dataModel.getTrendSampleLists().addListener(trendDataListener);
    // This initial load is needed because the listener only reports later changes.
    updateTrendDataFromModel();
  }

  /**
   * Called on pause lifecycle.
   */
  @Override
  public void onPause() {
    dataModel.getTrendSampleLists().removeListener(trendDataListener);
    scale.unbindBidirectional(dataModel.summaryChartScaleProperty());
    eventList.unbind();
    clear();
  }

  /**
   * Updates trend data incoming from data model.
   */
  private void updateTrendDataFromModel() {
    setSampleData(dataModel.getTrendSampleLists());
  }

  @Override
  protected void layoutPlotChildren() {
    super.layoutPlotChildren();
    bpItems.forEach(BloodPressureChartItem::layoutChildren);
    // The polygons are re-fed the current load trend data on every layout pass, so they follow
    // trend updates without their own listener.
    loadPolygons.forEach(o -> o.setSampleData(dataModel.loadTrendDataBinding().get()));
    backPolygons.forEach(o -> o.setSampleData(dataModel.loadTrendDataBinding().get()));
  }

  /**
   * Updates layer information of all layers of chart.
   */
  private void updateLayerInfos() {
    // Editable mode greys out the curves so the BP items stand out; the METs line is drawn dashed.
    final LayerInfo metsLayerInfo = new LayerInfo(null, ENumericSignal.ERGO_METS, editable.get() ? Color.web("#6a7c8e") : Color.web("#399439"), METS_RESOLUTION);
    metsLayerInfo.setLineDashes(new double[] { 5 });
    setLayerInfos(Arrays.asList( //
        new LayerInfo(null, ENumericSignal.ERGO_LOAD, editable.get() ? Color.web("#a4b0bb") : Color.web("#987b23")), //
        metsLayerInfo, //
        new LayerInfo(null, ENumericSignal.HR, editable.get() ? Color.web("#6a7c8e") : Color.web("#0058fd"))));
    // Bringing these nodes to the front keeps the hit rectangle and BP items above the series
    // lines, where they stay visible and receive clicks.
    editableRectangle.toFront();
    bpItems.forEach(BloodPressureChartItem::toFront);
  }

  /**
   * Updates the x axis scale.
   */
  private void updateXAxisScale() {
    // With no events the duration stays 0, giving the 2000 ms step and an upper bound of 2000.
    int duration = 0;
    if (eventList.get() != null && !eventList.get().isEmpty()) {
      duration = ExerciseDataProvider.getEndTime(eventList.get());
    }
    final double oldStep = getXAxis().getTickUnit();
    // The step is chosen from the first duration threshold met. For example, 750_000 ms is at
    // least 600_000, so the step is 120_000 and the upper bound is 750_000 - 30_000 + 120_000 =
    // 840_000.
    int step = 2000;
    if (duration >= 3_600_000) {
      step = 600_000; // 10min
    } else if (duration >= 2_400_000) {
      step = 480_000; // 8min
    } else if (duration >= 1_200_000) {
      step = 240_000; // 4min
    } else if (duration >= 600_000) {
      step = 120_000; // 2min
    } else if (duration >= 300_000) {
      step = 60_000; // 1min
    } else if (duration >= 120_000) {
      step = 30_000;
    } else if (duration >= 30_000) {
      step = 5_000;
    }
    // The tick unit is only set when it really changes, which avoids a needless axis invalidation.
    if (Math.abs(step - oldStep) > 0.001) {
      getXAxis().setTickUnit(step);
    }
    // The upper bound rounds down to a step multiple and adds one step, so it is always greater
    // than the duration. An exact 600_000 with step 120_000 gives 720_000.
    getXAxis().setUpperBound(duration - (duration % step) + step);
  }

  /**
   * Invoked if scroll occurs. Changes scale if no pinch and no intertia cause scroll.
   *
   * @param scrollEvent The scroll event, never {@code null}.
   */
  private void onScroll(final ScrollEvent scrollEvent) {
    // Touch-driven and inertia scrolls are ignored, so only deliberate wheel steps change the
    // scale.
    if (scrollEvent.getTouchCount() > 0 || scrollEvent.isInertia()) {
      // ignore pinch and inertia
      return;
    }
    // Scrolling up (positive delta) calls decrease() and scrolling down calls increase(); a zero
    // delta changes nothing.
    if (scrollEvent.getDeltaY() > 0.0) {
      scale.set(scale.get().decrease());
    } else if (scrollEvent.getDeltaY() < 0.0) {
      scale.set(scale.get().increase());
    }
  }

  /**
   * Invoked on mouse click. Adds a BP event if editable, otherwise forwards double clicks.
   *
   * @param mouseEvent The mouse event, never {@code null}.
   */
  private void onClick(final MouseEvent mouseEvent) {
    if (editable.get()) {
      addBPEvent(mouseEvent);
    } else if (mouseEvent.getClickCount() == 2 && doubleClickConsumer != null) {
      doubleClickConsumer.accept(mouseEvent);
    }
  }

  /**
   * Adds a bp event if the mouse was clicked inside the editable range.
   *
   * @param mouseEvent The mouse event.
   */
  private void addBPEvent(final MouseEvent mouseEvent) {
    // These offsets convert the click position from chart coordinates into plot-area coordinates,
    // where editableRectangle lives, using the axes' scene origins.
    final double offsetX = getXAxis().localToScene(0, 0).getX() - localToScene(0, 0).getX();
    final double offsetY = getYAxis().localToScene(0, 0).getY() - localToScene(0, 0).getY();
    if (!editableRectangle.intersects(mouseEvent.getX() - offsetX, mouseEvent.getY() - offsetY, 1, 1)) {
      return;
    }

    final double location = mouseEvent.getX() - offsetX;
    // This assumes the x lower bound is 0. For example, an upper bound of 840_000 over 700 px
    // gives 1200 ms per pixel, so a click at 350 px becomes startTime 420_000.
    final double timePerPixel = getXAxis().getUpperBound() / getXAxis().getWidth();
    final int startTime = (int) Math.round(location * timePerPixel);
    final BloodPressureDialog bpDialog = new BloodPressureDialog(null, false);
    bpDialog.showDialogAndWait().filter(response -> response.getButtonData() == ButtonBar.ButtonData.OK_DONE).ifPresent(response -> {
      // The new event is MANUAL_NIBP with the dialog's systolic and diastolic values and -1 for
      // the two other numeric arguments.
      final NIBPEvent newNIBPEvent = new NIBPEvent(EEventType.MANUAL_NIBP, startTime, bpDialog.getSystolicBP(), -1, bpDialog.getDiastolicBP(), -1, null);
      // A new list object is built and set, rather than mutating the current one. This makes the
      // bound eventList fire, so the chart rebuilds its BP items before the updater runs.
      IMutableEventList newEventList = dataModel.latestEventListProperty().get().cloneMutable();
      newEventList.add(newNIBPEvent);
      dataModel.latestEventListProperty().set(newEventList.cloneImmutable());
      new ExerciseBPUpdater(dataModel.latestEventListProperty(), dataModel.stepMapProperty(), dataModel.measurementsProperty())
          .accept(newNIBPEvent, Pair.of(newNIBPEvent.getSystolic(), newNIBPEvent.getDiastolic()));
    });
    // The click is consumed only after a hit inside the rectangle, whether the dialog was
    // confirmed or not.
    mouseEvent.consume();
  }

  /**
   * Creates all blood pressure items.
   *
   * @param eventList The event list.
   */
  private void createBPItems(final IEventList eventList) {
    // Old items are removed from the plot before the list is cleared; a null list leaves the chart
    // with no BP items.
    getPlotChildren().removeAll(bpItems);
    bpItems.clear();
    if (eventList == null) {
      return;
    }
    // Both manual and device NIBP events get an item. The casts require every event of these types
    // to be an NIBPEvent.
    for (final Event event : eventList.getEvents(EEventType.MANUAL_NIBP, EEventType.DEVICE_NIBP)) {
      final BloodPressureChartItem bpItem = new BloodPressureChartItem(getXAxis(), getYAxis(), (NIBPEvent) event);
      getPlotChildren().add(bpItem);
      bpItem.cursorProperty().bind(Bindings.when(editable).then(Cursor.HAND).otherwise(Cursor.DEFAULT));
      // BPEditHandler consumes clicks in editable mode, so the chart's own onClick does not also
      // add a new BP event at the same spot.
      bpItem.setOnMouseClicked(new BPEditHandler((NIBPEvent) event));
      bpItem.setOnMouseEntered(mouseEvent -> {
        if (editable.get()) bpItem.setEffect(new Glow(3.0));
      });
      bpItem.setOnMouseExited(mouseEvent -> {
        // The glow is only applied when editable, but it is always removed on exit, so no item
        // keeps it after editing is switched off.
        bpItem.setEffect(null);
      });
      // The item is laid out at once so it is placed correctly before the next layout pass.
      bpItem.layoutChildren();
      bpItems.add(bpItem);
    }

  }

  /**
   * Builds the polygons.
   *
   * @param eventList The event list.
   */
  private void buildPolygons(IEventList eventList) {
    getPlotChildren().removeAll(loadPolygons);
    loadPolygons.clear();
    getPlotChildren().removeAll(backPolygons);
    backPolygons.clear();
    // The rectangle is unbound before the polygons its bindings refer to are discarded; it is
    // rebound below only if new polygons exist.
    editableRectangle.layoutXProperty().unbind();
    editableRectangle.layoutYProperty().unbind();
    editableRectangle.heightProperty().unbind();
    editableRectangle.widthProperty().unbind();

    if (eventList == null || eventList.isEmpty()) {
      return;
    }

    final List<Event> startEvents = eventList.getEvents(EEventType.START_SUBRECORD);
    final List<Event> endEvents = eventList.getEvents(EEventType.END_SUBRECORD);

    // Starts and ends are paired by index, so the i-th start must belong to the i-th end;
    // differing counts throw.
    if (startEvents.size() != endEvents.size()) {
      throw new IllegalStateException("The exercise file must have same count of start and end subrecording events!");
    }

    for (int eventIdx = 0; eventIdx < startEvents.size(); eventIdx++) {
      final int eventStartTime = startEvents.get(eventIdx).getTimestamp();
      final int eventEndTime = endEvents.get(eventIdx).getTimestamp();
      // create polygon for step
      StartExerciseSubrecordEvent event = (StartExerciseSubrecordEvent) startEvents.get(eventIdx);
      final LoadPolygon loadPolygon = new LoadPolygon(getXAxis(), getYAxis(), event.getStepType());
      loadPolygon.startTimeProperty().set(eventStartTime);
      loadPolygon.endTimeProperty().set(eventEndTime);
      loadPolygon.setSampleData(dataModel.loadTrendDataBinding().get());
      // Polygons are disabled while editing, which matches the greyed-out curves.
      loadPolygon.disableProperty().bind(editable);
      getPlotChildren().add(loadPolygon);
      loadPolygons.add(loadPolygon);
      // Each toBack puts the node at the very back. The background polygon is moved after the load
      // polygon, so it ends up behind it, and both stay behind the series lines.
      loadPolygon.toBack();

      final BackgroundPolygon backPolygon = new BackgroundPolygon(getXAxis(), getYAxis(), event.getStepType());
      backPolygon.startTimeProperty().set(eventStartTime);
      backPolygon.endTimeProperty().set(eventEndTime);
      backPolygon.setSampleData(dataModel.loadTrendDataBinding().get());
      backPolygon.disableProperty().bind(editable);
      getPlotChildren().add(backPolygon);
      backPolygons.add(backPolygon);
      backPolygon.toBack();
    }

    // The rectangle starts at the first background polygon. Its height is the first load plus
    // first background height, and its width runs from the first background's minX to the last
    // one's maxX, so it spans all steps.
    if (!loadPolygons.isEmpty()) {
      editableRectangle.layoutXProperty().bind(backPolygons.get(0).layoutXProperty());
      editableRectangle.layoutYProperty().bind(backPolygons.get(0).layoutYProperty());
      editableRectangle.heightProperty().bind(
          Bindings.createDoubleBinding(() -> loadPolygons.get(0).getLayoutBounds().getHeight() + backPolygons.get(0).getLayoutBounds().getHeight(),
              loadPolygons.get(0).layoutBoundsProperty(), backPolygons.get(0).layoutBoundsProperty()));
      editableRectangle.widthProperty()
          .bind(Bindings.createDoubleBinding(() -> backPolygons.get(backPolygons.size() - 1).getLayoutBounds().getMaxX() - backPolygons.get(0).getLayoutBounds().getMinX(),
              backPolygons.get(0).layoutBoundsProperty(), backPolygons.get(backPolygons.size() - 1).layoutBoundsProperty()));
    }

    // An explicit layout places the new polygons and feeds them trend data at once.
    layoutPlotChildren();
  }

  /**
   * Event handler used as blood pressure edit handler.
   */
  private class BPEditHandler implements EventHandler<MouseEvent> {

    /**
     * The nibp event.
     */
    private final NIBPEvent nibpEvent;

    /**
     * Creates the bp edit handler.
     *
     * @param nibpEvent The nibp event.
     */
    public BPEditHandler(final NIBPEvent nibpEvent) {
      this.nibpEvent = nibpEvent;
    }

    /**
     * Is called to handle occurred mouse event.
     */
    @Override
    public void handle(MouseEvent event) {
      // When not editable the event is returned without being consumed, so it bubbles up to the
      // chart's onClick and double clicks are still forwarded.
      if (!editable.get()) {
        return;
      }
      final BloodPressureDialog bpDialog = new BloodPressureDialog(nibpEvent, true);
      bpDialog.showDialogAndWait().ifPresent(response -> {
        // OK_DONE passes the edited values to the updater, OTHER passes a pair of nulls, and any
        // other response leaves the event unchanged.
        if (response.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
          new ExerciseBPUpdater(dataModel.latestEventListProperty(), dataModel.stepMapProperty(), dataModel.measurementsProperty())
              .accept(nibpEvent, Pair.of(bpDialog.getSystolicBP(), bpDialog.getDiastolicBP()));
        } else if (response.getButtonData() == ButtonBar.ButtonData.OTHER) {
          new ExerciseBPUpdater(dataModel.latestEventListProperty(), dataModel.stepMapProperty(), dataModel.measurementsProperty())
              .accept(nibpEvent, Pair.of(null, null));
        }
      });
      // Consuming the event stops the chart's onClick from opening a second dialog to add a BP
      // event.
      event.consume();
    }
  }
}

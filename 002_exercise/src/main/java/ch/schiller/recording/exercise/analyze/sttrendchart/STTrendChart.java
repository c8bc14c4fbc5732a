/*
 * Plots the ST amplitude and slope trends of one lead over exercise time, with each exercise step
 * shaded behind the curves as a styled rectangle. The lead and J point feed two bindings that pick
 * the amplitude and slope signals, and a change to either binding or to the editable flag rebuilds
 * both layers. The event list sets the time axis range and the step rectangles, while the scale
 * property sets the y axis and the mouse wheel changes it. onResume binds the event list, J point
 * and scale to the model and loads the trend samples; onPause undoes those bindings and clears the
 * chart, so the two calls go in pairs.
 */
package ch.schiller.recording.exercise.analyze.sttrendchart;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.fx.components.wavewidget.layer.AmplitudeSlopeLayer;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
import ch.schiller.ui.TimeAxisConverter;
import ch.schiller.ui.chart.SampleListChart;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.input.ScrollEvent;
import javafx.scene.shape.Rectangle;

public class STTrendChart extends SampleListChart implements ILifecycleComponent {

  private static final Resolution AMPLITUDE_RESOLUTION = Resolution.create(1, EResolution.HUNDRED_MICRO);
  private static final Resolution SLOPE_RESOLUTION = Resolution.ONE_MILLI;

  private final ObjectProperty<ISignal> lead = new SimpleObjectProperty<>(ISignal.UNDEFINED);
  private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);
  private final ObjectProperty<ESTTrendChartScale> scale = new SimpleObjectProperty<>(ESTTrendChartScale._5);
  private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>(EventListUtils.EMPTY_EVENTLIST);
  private final BooleanProperty editable = new SimpleBooleanProperty();
  /**
   * Holds the rectangles currently on the plot, so a rebuild can remove exactly these and each
   * layout pass can reposition them.
   */
  private final List<TimeRectangle> stepTypeRectangles = new ArrayList<>();

  private final IExerciseEcgModel exerciseEcgModel;

  private final ObjectBinding<ISignal> amplitudeSignalBinding;
  private final ObjectBinding<ISignal> slopeSignalBinding;

  public STTrendChart(IExerciseEcgModel exerciseEcgModel, boolean showTitle) {
    this.exerciseEcgModel = exerciseEcgModel;

    setId("STTrendChart");
    getStyleClass().add("sttrendchart");

    setAnimated(false);
    // The x axis works in milliseconds, the same unit as event timestamps and the tick steps in
    // updateXAxisScale.
    xResolutionProperty().set(Resolution.ONE_MILLI);
    setOnScroll(this::onScroll);

    getXAxis().setAnimated(false);

    getXAxis().setAutoRanging(false);
    getXAxis().setTickLabelFormatter(new TimeAxisConverter(getXAxis()));
    getXAxis().setLowerBound(0);

    getYAxis().setAnimated(false);
    getYAxis().setAutoRanging(false);
    // Auto ranging is off, so the y range and tick spacing follow only the scale property and
    // never the data.
    getYAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(() -> scale.get().getTick(), scale));
    getYAxis().lowerBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMin(), scale));
    getYAxis().upperBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMax(), scale));

    if (showTitle) {
      titleProperty().bind(Bindings.createStringBinding(() -> (lead.get() == null) ? null : lead.get().getDisplayName(), lead));
    }

    this.amplitudeSignalBinding = createAmplitudeSignalBinding();
    amplitudeSignalBinding.addListener((observable, oldValue, newValue) -> updateLayerInfos());

    this.slopeSignalBinding = createSlopeSignalBinding();
    slopeSignalBinding.addListener((observable, oldValue, newValue) -> updateLayerInfos());

    // The axis range is set before the rectangles are rebuilt, so their closing layout call uses
    // the new bounds.
    eventList.addListener((ChangeListener<IEventList>) (observable, oldValue, newValue) -> {
      updateXAxisScale();
      buildStepTypeRectangles(newValue);
    });

    editable.addListener((observable, oldValue, newValue) -> updateLayerInfos());
  }

  private void updateLayerInfos() {
    // Both layers are always passed together because setLayerInfos takes the full list; while the
    // chart is editable, the disabled colours are used.
    setLayerInfos(Arrays.asList(
        new LayerInfo(null, amplitudeSignalBinding.get(),
            editable.get() ? AmplitudeSlopeLayer.AMPLITUDE_DISABLED_COLOR : AmplitudeSlopeLayer.AMPLITUDE_COLOR,
            AMPLITUDE_RESOLUTION),
        new LayerInfo(null, slopeSignalBinding.get(),
            editable.get() ? AmplitudeSlopeLayer.SLOPE_DISABLED_COLOR : AmplitudeSlopeLayer.SLOPE_COLOR,
            SLOPE_RESOLUTION)));
  }

  private void updateXAxisScale() {
    // A null or empty event list leaves the duration at 0, which gives a 10 s step and an upper
    // bound of 0 - 0 + 10000 = 10000.
    int duration = 0;
    if (eventList.get() != null && !eventList.get().isEmpty()) {
      duration = ExerciseDataProvider.getEndTime(eventList.get());
    }

    double oldStep = getXAxis().getTickUnit();
    // The tick step grows with the duration in milliseconds; for example, 25 minutes (1500000)
    // falls in the 1200000 band and gets 4-minute ticks.
    int step = 10_000;
    if (duration >= 3600_000) {
      step = 600_000;
    } else if (duration >= 2400_000) {
      step = 480_000;
    } else if (duration >= 1200_000) {
      step = 240_000;
    } else if (duration >= 600_000) {
      step = 120_000;
    } else if (duration >= 300_000) {
      step = 60_000;
    } else if (duration >= 120_000) {
      step = 30_000;
    }
    // The tick unit is written only when it really changes, using a tolerance for the double
    // comparison.
    if (Math.abs(step - oldStep) > 0.001) {
      getXAxis().setTickUnit(step);
    }

    // Rounds down to a whole step and then adds one step; for example, 1500000 with step 240000
    // gives 1440000 + 240000 = 1680000, which is always beyond the duration.
    getXAxis().setUpperBound(duration - duration % step + step);
  }

  public ObjectProperty<ISignal> leadProperty() {
    return lead;
  }

  public BooleanProperty editableProperty() {
    return editable;
  }

  @Override
  protected void layoutPlotChildren() {
    super.layoutPlotChildren();

    // Rectangles are positioned after the chart's own layout, so the axis display positions they
    // read are up to date.
    stepTypeRectangles.forEach(TimeRectangle::layout);
  }

  private void buildStepTypeRectangles(IEventList eventList) {
    // Old rectangles are removed first, so successive event lists do not stack shapes.
    getPlotChildren().removeAll(stepTypeRectangles);
    stepTypeRectangles.clear();
    if (eventList == null || eventList.isEmpty()) {
      return;
    }

    List<Event> startEvents = eventList.getEvents(EEventType.START_SUBRECORD);
    List<Event> endEvents = eventList.getEvents(EEventType.END_SUBRECORD);

    // Start and end events are paired by index, so the counts must match; a mismatch throws
    // instead of drawing partial steps.
    if (startEvents.size() != endEvents.size()) {
      throw new IllegalStateException("The exercise file must have same count of start and end subrecording events!");
    }

    for (int eventIdx = 0; eventIdx < startEvents.size(); eventIdx++) {
      int eventStartTime = startEvents.get(eventIdx).getTimestamp();
      int eventEndTime = endEvents.get(eventIdx).getTimestamp();

      // Each start event is cast to StartExerciseSubrecordEvent to read its step type, and that
      // type names the CSS class.
      StartExerciseSubrecordEvent event = (StartExerciseSubrecordEvent) startEvents.get(eventIdx);
      TimeRectangle rectangle = new TimeRectangle(event.getStepType(), eventStartTime, eventEndTime);
      // The rectangle is disabled while the chart is editable, and toBack keeps it behind the
      // plotted curves.
      rectangle.disableProperty().bind(editable);

      getPlotChildren().add(rectangle);
      stepTypeRectangles.add(rectangle);
      rectangle.toBack();
    }

    // Lays out at once, so new rectangles are positioned without waiting for the next layout pass.
    layoutPlotChildren();
  }

  // The mouse wheel changes the y scale; touch and inertia scrolling are ignored.
  private void onScroll(ScrollEvent scrollEvent) {
    if (scrollEvent.getTouchCount() > 0 || scrollEvent.isInertia()) {
      return;
    }

    // Scrolling up picks the decreased scale and scrolling down the increased one; a zero delta
    // changes nothing.
    if (scrollEvent.getDeltaY() > 0d) {
      scale.set(scale.get().decrease());
    } else if (scrollEvent.getDeltaY() < 0d) {
      scale.set(scale.get().increase());
    }
  }

  private ObjectBinding<ISignal> createAmplitudeSignalBinding() {
    return Bindings.createObjectBinding(() -> {
      ISignal _lead = lead.get();
      EJPoint _jPoint = jPoint.get();
      // A null or placeholder lead or J point yields UNDEFINED instead of querying the J point's
      // measurement.
      if ((_lead == null) || (_jPoint == null) || (_lead == ISignal.UNDEFINED) || (_jPoint == EJPoint.InvalidJPoint)) {
        return ISignal.UNDEFINED;
      }
      return _jPoint.getAmplitudeMeasurement().getSignalForLead(_lead);
    }, lead, jPoint);
  }

  private ObjectBinding<ISignal> createSlopeSignalBinding() {
    return Bindings.createObjectBinding(() -> {
      ISignal _lead = lead.get();
      EJPoint _jPoint = jPoint.get();
      if ((_lead == null) || (_jPoint == null) || (_lead == ISignal.UNDEFINED) || (_jPoint == EJPoint.InvalidJPoint)) {
        return ISignal.UNDEFINED;
      }
      return _jPoint.getSlopeMeasurement().getSignalForLead(_lead);
    }, lead, jPoint);
  }

  public void onResume() {
    eventList.bind(exerciseEcgModel.latestEventListProperty());
    jPoint.bind(exerciseEcgModel.jPointProperty());
    // The binding is bidirectional, so scale changes made with the mouse wheel are written back to
    // the model.
    scale.bindBidirectional(exerciseEcgModel.stTrendChartScaleProperty());

    setSampleData(exerciseEcgModel.getTrendSampleLists());
  }

  public void onPause() {
    eventList.unbind();
    jPoint.unbind();
    scale.unbindBidirectional(exerciseEcgModel.stTrendChartScaleProperty());

    clear();
  }

  /**
   * Shades one exercise step from its start to its end timestamp across the full height of the y
   * axis.
   */
  private class TimeRectangle extends Rectangle {

    private final int startTime;
    private final int endTime;

    private TimeRectangle(EExerciseStepType stepType, int startTime, int endTime) {
      this.startTime = startTime;
      this.endTime = endTime;
      getStyleClass().add("backgroundpolygon-" + stepType.name().toLowerCase());
    }

    public void layout() {
      setX(getXAxis().getDisplayPosition(startTime));
      setY(0);
      setWidth(getXAxis().getDisplayPosition(endTime) - getXAxis().getDisplayPosition(startTime));
      setHeight(getYAxis().getHeight());
    }
  }

}

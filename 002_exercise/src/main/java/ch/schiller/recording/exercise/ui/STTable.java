/*
 * Shows per-step ST amplitudes of an exercise analysis as a JavaFX grid that is rebuilt from
 * scratch whenever one of its seven input properties changes. Each rebuild clears all children and
 * row constraints, stops there if lead order, steps or events are missing, and otherwise lays out
 * row 0 as a spanning title, row 1 as column headers and one data row per step from row 2 on. The
 * fixed columns depend on the exercise type, and one column per signal of the lead configuration
 * in the given lead order follows them. All displayed values are formatted by a shared
 * StepDataProvider, and the speed unit is read only during a rebuild.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.converter.AwtToFxColorConverter;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.List;
import java.util.SortedMap;
import java.util.stream.Collectors;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.util.Pair;

/**
 * Table with ST values for different steps of an exercise analysis.
 * The table is presented as grid and contains static title fields 
 * and a row for each step of the exercise. For each row there are 
 * labels with similar information:
 * <ul>
 * <li> The step name
 * <li> The speed of treadmill steps
 * <li> The load for bicycle and treadmill steps
 * <li> The duration time of the step
 * <li> The exercise time of when the step has ended
 * <li> The heart rate of the step
 * <li> The ST values
 * </ul>
 * There are dynamically added rows for each step. Means if an exercise has 
 * 7 steps there are 7 rows added to the grid.
 */
public final class STTable extends GridPane {
   /**
    * Upper bound for the height of every grid row, title rows included; rows may grow vertically
    * up to this value.
    */
   public static final int MAX_ROW_HEIGHT = 90;

   /**
    * The lead order, together with the lead configuration, selects the signals, so it fixes the
    * number and order of the ST columns after the fixed columns.
    */
   private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>();
   private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
   /**
    * Steps keyed by an integer start time in ms; iteration position in this map is the step index
    * passed to the provider, so index 0 is the smallest key.
    */
   private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap = new SimpleObjectProperty<>();
   private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();
   private final ObjectProperty<EExerciseType> exerciseType = new SimpleObjectProperty<>(EExerciseType.Undefined);
   private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);
   /**
    * Its key is compared against step start and end times to mark the step that contains it with
    * an asterisk; null marks no step.
    */
   private final ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReference = new SimpleObjectProperty<>();
   /**
    * Supplied by the caller and not listened to here, so a change of unit alone leaves the current
    * grid untouched until another property triggers a rebuild.
    */
   private final ObjectProperty<ESpeed> speedUnit;
   private final StepDataProvider provider = new StepDataProvider();
   /**
    * The title and column header labels are created once and re-added on each rebuild after the
    * children are cleared.
    */
   private final Label titleLabel; 
   private final Label stepTitle;
   private final Label stepTimeTitle;
   private final Label timeTitle;
   private final Label loadWattTitle;
   private final Label loadMetsTitle;
   private final Label elevationTitle;
   private final Label hrTitle;

   /**
    * Creates a table with no input data.
    * @param speedUnitProperty The property with the currently used speed unit
    */
   public STTable(final ObjectProperty<ESpeed> speedUnitProperty) {
      getStyleClass().add("st-table");
      // Every input property funnels into the same full rebuild, so setting several properties in
      // a row rebuilds the grid once per change.
      leadConfig.addListener( e -> buildGrid());
      leadOrder.addListener( e -> buildGrid());
      eventList.addListener( e -> buildGrid());
      exerciseType.addListener(e -> buildGrid());
      jPoint.addListener(e -> buildGrid());
      stMaxReference.addListener(e -> buildGrid());
      stepMap.addListener(o -> buildGrid());
      speedUnit = speedUnitProperty;
      titleLabel = new Label(I18N.translate(STTable.class, "STTable.Title"));
      titleLabel.getStyleClass().add("sttable-title"); 
      stepTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.Step"));
      stepTimeTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.StepTime"));
      timeTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.Time"));
      loadWattTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.LoadInWatt"));
      loadMetsTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.LoadInMets"));
      elevationTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.Elevation"));
      hrTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.HR"));
   }

   /**
    * Order matters: children and constraints are removed first, so missing data leaves an empty
    * grid rather than stale rows.
    */
   private void buildGrid() {
      getChildren().clear();
      getRowConstraints().clear();
      if ( hasNoDataForGrid() ) return;
      setRowConstraints();
      addTitleRow();
      // Rows 0 and 1 hold the title and the column headers, so the first step lands in row 2; with
      // 7 steps the data rows are 2 to 8.
      int rowIdx = 2;
      for (int stepIdx = 0; stepIdx < stepMap.get().size(); stepIdx++) {
         addDataRow(stepIdx, rowIdx);
         rowIdx++;
      }
   }

   /**
    * Only null is checked for the lead configuration, whose default UNDEFINED passes; an empty
    * step map or empty event list also counts as no data.
    */
   private boolean hasNoDataForGrid() {
      return leadConfig.get() == null ||
             leadOrder.get() == null ||
             stepMap.get() == null || stepMap.get().isEmpty() ||
             eventList.get() == null || eventList.get().isEmpty();
   }

   /**
    * Creates one constraint per grid row, so the count must match the rows added by the title and
    * data methods.
    */
   private void setRowConstraints() {
      for (int idx = 0; idx < getNumberOfRows(); idx++) {
         RowConstraints rc = new RowConstraints();
         rc.setVgrow(Priority.ALWAYS);
         rc.setMaxHeight(MAX_ROW_HEIGHT);
         this.getRowConstraints().add(rc);
      }
   }

   /**
    * Requires a non-null step map; for 7 steps it returns 9.
    */
   public int getNumberOfRows() {
      return stepMap.get().size() + 2; // + titleRow + columnRow
   }

   private void addTitleRow() {
      // A column span of Integer.MAX_VALUE lets the title stretch across however many columns the
      // current layout has.
      this.add(titleLabel, 0, 0, Integer.MAX_VALUE, 1);
      int colIdx = 0;
      this.add(stepTitle, colIdx++, 1);
      this.add(stepTimeTitle, colIdx++, 1);
      this.add(timeTitle, colIdx++, 1);
      // The header columns chosen here must line up with the fixed column count of the matching
      // data row method: bicycle 5, treadmill 7, any other type 4.
      switch (exerciseType.get()) {
      case Bicycle:
         this.add(loadWattTitle, colIdx++, 1);
         break;
      case Treadmill:
         // Built anew on each rebuild because its text embeds the currently selected speed unit.
         Label speedTitle = createColumnTitle(I18N.translate(STTable.class, "STTable.Column.Speed", EnumTranslator.translate(speedUnit.get())));
         this.add(speedTitle, colIdx++, 1);
         this.add(elevationTitle, colIdx++, 1);
         this.add(loadMetsTitle, colIdx++, 1);
         break;
      default: // no treadmill or bicycle exercise means no test specific columns
         break;
      }
      // The heart rate header always follows the type-specific columns, and the signal headers
      // start right after it.
      this.add(hrTitle, colIdx++, 1);
      for (ISignal signal : leadConfig.get().getSignals(leadOrder.get())) {
         this.add(createSignalTitle(signal), colIdx++, 1);
      }
   }

   /**
    * Only bicycle, treadmill and medication rows are supported; any other type, including
    * Undefined, throws once data is present.
    */
   private void addDataRow(final int stepIdx, final int rowIdx) {
      switch (exerciseType.get()) {
      case Bicycle:
         addBicycleDataRow(stepIdx, rowIdx);
         break;
      case Treadmill:
         addTreadmillDataRow(stepIdx, rowIdx);
         break;
      case Medication:
         addMedicationDataRow(stepIdx, rowIdx);
         break;
      default:
         throw new UnsupportedOperationException("Unknown exercise type: " + exerciseType.get());
      }
   }

   /**
    * Column 3 holds the load and column 4 the heart rate, matching the bicycle header order step,
    * step time, time, watt, HR.
    */
   private void addBicycleDataRow(final int stepIdx, final int rowIdx) {
      int colCount = 4;
      // Called only for bicycle from addDataRow, so this condition holds and the count becomes 5;
      // the signal columns then start at column 5.
      if (exerciseType.get() == EExerciseType.Bicycle || exerciseType.get() == EExerciseType.Treadmill) colCount++;
      for (int colIdx = 0; colIdx < colCount; colIdx++) {
         switch (colIdx) {
         case 0: // test step
            this.add(createStepLabel(stepIdx), 0, rowIdx);
            break;
         case 1: // Step Time
            String value = provider.getPhaseTime(stepMap.get(), stepIdx, eventList.get());
            this.add(createValueLabel(value, rowIdx), 1, rowIdx);
            break;
         case 2: // Exercise Time           
            value = provider.getStepEndTimeAsString(stepMap.get(), stepIdx, eventList.get());
            this.add(createValueLabel(value, rowIdx), 2 , rowIdx);
            break;
         // The else branch applies only to types other than bicycle and treadmill, which this
         // method does not receive from addDataRow.
         case 3: // Heart Rate or load (bicycle)
            if (exerciseType.get() == EExerciseType.Bicycle || exerciseType.get() == EExerciseType.Treadmill) {
               this.add(createLoadLabel(stepIdx, rowIdx), 3, rowIdx);
            } else {
               value = provider.getHeartRateAsString(provider.getStepMeasurements(stepMap.get(), stepIdx));
               this.add(createValueLabel(value, rowIdx), 3, rowIdx);
            }
            break;
         case 4: // Heart Rate
            value = provider.getHeartRateAsString(provider.getStepMeasurements(stepMap.get(), stepIdx));
            this.add(createValueLabel(value, rowIdx), 4, rowIdx);
            break;
            default: throw new IllegalStateException("Invalid column index " + colIdx);
         }
      }
      // Signals are fetched in the same order as in addTitleRow, so each amplitude sits under its
      // own signal header.
      List<ISignal> signals = leadConfig.get().getSignals(leadOrder.get());
      IImmutableMeasurementSet measurements = provider.getStepMeasurements(stepMap.get(), stepIdx);
      for (int signalIdx = 0; signalIdx < signals.size(); signalIdx++) {
         // Signal columns are offset by the fixed column count, so for bicycle signal 0 goes to
         // column 5.
         this.add(createSignalValueLabel(measurements, signals.get(signalIdx), rowIdx), signalIdx + colCount, rowIdx);   
      }
   }

   /**
    * Seven fixed columns in the header order step, step time, time, speed, elevation, METs, heart
    * rate; signal columns start at column 7.
    */
   private void addTreadmillDataRow(final int stepIdx, final int rowIdx) {
      int colCount = 7;
      for (int colIdx = 0; colIdx < colCount; colIdx++) {
         switch (colIdx) {
         case 0: // test step
            this.add(createStepLabel(stepIdx), 0, rowIdx);
            break;
         case 1: // Step Time
            String value = provider.getPhaseTime(stepMap.get(), stepIdx, eventList.get());
            this.add(createValueLabel(value, rowIdx), 1, rowIdx);
            break;
         case 2: // Exercise Time           
            value = provider.getStepEndTimeAsString(stepMap.get(), stepIdx, eventList.get());
            this.add(createValueLabel(value, rowIdx), 2 , rowIdx);
            break;
         case 3: // speed
            // Speed is formatted in the same unit as the one shown in the speed header.
            value = provider.getTreadmillSpeed(provider.getStepMeasurements(stepMap.get(), stepIdx), speedUnit.get());
            this.add(createValueLabel(value, rowIdx), 3, rowIdx);
            break;
         case 4: // elevation
            value = provider.getTreadmillElevation(provider.getStepMeasurements(stepMap.get(), stepIdx));
            this.add(createValueLabel(value, rowIdx), 4, rowIdx);            
            break;
         case 5: // Load in Mets
            this.add(createLoadLabel(stepIdx, rowIdx), 5, rowIdx);
            break;
         case 6:
            value = provider.getHeartRateAsString(provider.getStepMeasurements(stepMap.get(), stepIdx));
            this.add(createValueLabel(value, rowIdx), 6, rowIdx);
            break;
            default: throw new IllegalStateException("Invalid column index " + colIdx);
         }
      }
      List<ISignal> signals = leadConfig.get().getSignals(leadOrder.get());
      IImmutableMeasurementSet measurements = provider.getStepMeasurements(stepMap.get(), stepIdx);
      for (int signalIdx = 0; signalIdx < signals.size(); signalIdx++) {
         this.add(createSignalValueLabel(measurements, signals.get(signalIdx), rowIdx), signalIdx + colCount, rowIdx);   
      }
   }

   /**
    * Medication rows have no load or speed columns, matching the header row where the default
    * branch adds none; signals start at column 4.
    */
   private void addMedicationDataRow(final int stepIdx, final int rowIdx) {
      int colCount = 4;
      for (int colIdx = 0; colIdx < colCount; colIdx++) {
         switch (colIdx) {
         case 0: // test step
            this.add(createStepLabel(stepIdx), 0, rowIdx);
            break;
         case 1: // Step Time
            String value = provider.getPhaseTime(stepMap.get(), stepIdx, eventList.get());
            this.add(createValueLabel(value, rowIdx), 1, rowIdx);
            break;
         case 2: // Exercise Time           
            value = provider.getStepEndTimeAsString(stepMap.get(), stepIdx, eventList.get());
            this.add(createValueLabel(value, rowIdx), 2, rowIdx);
            break;
         case 3: // Heart Rate
            value = provider.getHeartRateAsString(provider.getStepMeasurements(stepMap.get(), stepIdx));
            this.add(createValueLabel(value, rowIdx), 3, rowIdx);
            break;
            default: throw new IllegalStateException("Invalid column index " + colIdx);
         }
      }
      List<ISignal> signals = leadConfig.get().getSignals(leadOrder.get());
      IImmutableMeasurementSet measurements = provider.getStepMeasurements(stepMap.get(), stepIdx);
      for (int signalIdx = 0; signalIdx < signals.size(); signalIdx++) {
         this.add(createSignalValueLabel(measurements, signals.get(signalIdx), rowIdx), signalIdx + colCount, rowIdx);   
      }
   }

   private Label createSignalTitle(final ISignal signal) {
      // A null signal yields a header with no text instead of failing.
      Label columnLabel = new Label(signal == null ? null : signal.getDisplayName());
      columnLabel.getStyleClass().add("signal-title");
      GridPane.setHgrow(columnLabel, Priority.ALWAYS);
      return columnLabel;
   }
   
   /**
    * The amplitude is read at the currently selected J point from the step's measurement set.
    */
   private Node createSignalValueLabel(final IImmutableMeasurementSet stepMeasurements, final ISignal signal, final int rowIdx) {
      String value = provider.getAmplitude(jPoint.get(), signal, stepMeasurements);
      Label label = new Label(value);
      label.getStyleClass().add("signal-value");
      // Odd grid rows get the alternate background, so with data starting at row 2 the second,
      // fourth and further even-numbered steps are shaded.
      if (rowIdx % 2 == 1) label.getStyleClass().add("rowbackground");
      GridPane.setHgrow(label, Priority.ALWAYS);
      return label;
   }

   private Label createColumnTitle(final String columnTitle) {
      Label columnLabel = new Label(columnTitle);
      columnLabel.getStyleClass().add("column-title");
      GridPane.setHgrow(columnLabel, Priority.ALWAYS);
      return columnLabel;
   }

   private Label createValueLabel(final String value, final int rowIdx) {
      Label label = new Label(value);
      label.getStyleClass().add("value");
      GridPane.setHgrow(label, Priority.ALWAYS);
      if (rowIdx % 2 == 1) label.getStyleClass().add("rowbackground");
      return label;
   }

   /**
    * Unlike the value labels, the step label gets no alternating background; its own fill comes
    * from the step type colour.
    */
   private Label createStepLabel(final int stepIdx) {
      String stepName = provider.getStepName(eventList.get(), stepMap.get(), stepIdx, true);
      // The asterisk marks the step whose time range contains the ST max reference.
      if (isStMax(stepIdx)) stepName += "*";
      Label label = new Label(stepName);
      label.getStyleClass().add("value");
      GridPane.setHgrow(label, Priority.ALWAYS);
      // The AWT colour from the provider is converted to a JavaFX colour and used as an opaque
      // fill without rounded corners.
      label.setBackground(new Background( new BackgroundFill( AwtToFxColorConverter.convert(provider.getStepColor(provider.getStepType(eventList.get(), stepIdx))), CornerRadii.EMPTY, Insets.EMPTY)));
      return label;
   }

   private boolean isStMax(final int stepIdx) {
      IEventList events = eventList.get();
      // The keys are taken as step start times and indexed by step position, so stepIdx must be
      // smaller than the number of steps.
      int startTimeInMs = stepMap.get().keySet().stream().sorted(Integer::compare).collect(Collectors.toList()).get(stepIdx);
      // Both bounds are inclusive: with a start of 60000 ms, an end of 120000 ms and a reference
      // key of 120000, the step is marked.
      if (stMaxReference.get() != null) {
         int endTimeInMs = provider.getStepEndTime(stepMap.get(), stepIdx, events);
         if (stMaxReference.get().getKey() >= startTimeInMs && 
             stMaxReference.get().getKey() <= endTimeInMs) {
            return true;
         }
      }
      return false;
   }

   /**
    * Bicycle loads are shown in watts and treadmill loads in METs; any other type shows "--".
    */
   private Label createLoadLabel(final int stepIdx, final int rowIdx) {
      switch (exerciseType.get()) {
      case Bicycle:
         String value = provider.getStepLoadWattAsString(stepMap.get(), stepIdx);
         return createValueLabel(value, rowIdx);
      case Treadmill:
         value = provider.getStepLoadMetsAsString(stepMap.get(), stepIdx);
         return createValueLabel(value, rowIdx);
      default:
         return createValueLabel("--", rowIdx);
      }
   }

   public ObjectProperty<ELeadConfiguration> leadConfigProperty() {
      return leadConfig;
   }

   public ObjectProperty<ELeadOrder> leadOrderProperty() {
      return leadOrder;
   }

   public ObjectProperty<IEventList> eventListProperty() {
      return eventList;
   }

   public ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty() {
      return stepMap;
   }

   public ObjectProperty<EExerciseType> exerciseTypeProperty() {
      return exerciseType;
   }

   public ObjectProperty<EJPoint> jPointProperty() {
      return jPoint;
   }
   
   public ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReferenceProperty() {
      return stMaxReference;
   }

   /**
    * Restores every property to its initial value; each value that actually changes triggers a
    * rebuild, and the first one already leaves the grid empty.
    */
   public void reset() {
      leadOrder.set(null);
      leadConfig.set(ELeadConfiguration.UNDEFINED);
      stepMap.set(null);
      eventList.set(null);
      exerciseType.set(EExerciseType.Undefined);
      jPoint.set(EJPoint.InvalidJPoint);
      stMaxReference.set(null);
   }
}

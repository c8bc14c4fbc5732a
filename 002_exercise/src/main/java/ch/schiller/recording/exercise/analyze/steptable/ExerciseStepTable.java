/*
 * Shows one row per exercise step and rebuilds the whole row list whenever the step map, event
 * list, ST-max reference, lead, J point, speed unit or visibility changes. createStepTableRows
 * walks the step start times and builds an ExerciseStepTableRow for each, which computes its own
 * display strings. Subclasses choose the columns, and createCellRenderer gives each column a
 * read-only or editable renderer. Edits to heart rate, Borg, VES and SpO2 go through per-column
 * commit handlers. These validate the text and pass the step start time and parsed value to the
 * callbacks set through the setOn...Change methods.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.fx.components.NumberValidator;
import ch.schiller.fx.components.SelectFirstItemInTableListener;
import ch.schiller.fx.components.configurabletable.ConfigurableTable;
import ch.schiller.fx.components.configurabletable.IColumnDefinition;
import ch.schiller.fx.components.configurabletable.TableConfig;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.services.settings.XMLSettingsProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.util.Callback;
import javafx.util.Pair;

/**
 * raw table see {@link EStepTableColumnDefinition} for default table columns.
 * <p>
 * It delegates to validators on user input and propagates to the parent component via {BiConsumer}s;
 * <p>
 * Provides binding properties to concrete exercise data. Any change of these properties rebuilds the table rows.
 */
public abstract class ExerciseStepTable extends ConfigurableTable<ExerciseStepTableRow, IColumnDefinition>
{

   /**
    * Used here only to find each step's index and end time for the ST-max flag; the rows create
    * their own provider.
    */
   private final StepDataProvider provider = new StepDataProvider();

   /**
    * A heart-rate edit is forwarded only when this validator returns no messages for the typed
    * text; the bounds passed here are 0 and 300.
    */
   private final NumberValidator hrValidator = new NumberValidator(true, 0, 300, 0);

   private final NumberValidator borgValidator = new NumberValidator(true, 0, 20, 0);

   private final NumberValidator vesValidator = new NumberValidator(true, 0, 9999, 0);
   private final NumberValidator spo2Validator = new NumberValidator(true, 0, 100, 0);

   /**
    * While this holds InvalidJPoint, createStepTableRows returns an empty list, so the table shows
    * no rows until a real J point is set.
    */
   private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);

   /**
    * Same rule as the J point: while the lead is UNDEFINED or null the table stays empty.
    */
   private final ObjectProperty<ISignal> lead = new SimpleObjectProperty<>(ISignal.UNDEFINED);
   /**
    * Has no default, and null is passed through to every row unchanged.
    */
   private final ObjectProperty<ESpeed> speedUnit = new SimpleObjectProperty<>();

   /**
    * Keys are step start times in milliseconds. The default empty map keeps the table empty until
    * a real map is set.
    */
   private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap = new SimpleObjectProperty<>(new TreeMap<>());
   private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>();
   /**
    * Only the key is used here, as a time in milliseconds that is checked against each step's
    * start and end to mark the ST-max step.
    */
   private final ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReference = new SimpleObjectProperty<>();
   /**
    * When a callback is null, edits of that column are not forwarded; the handler refreshes the
    * row instead.
    */
   private BiConsumer<Integer, Integer> onHrChange;
   private BiConsumer<Integer, Short> onBorgChange;
   private BiConsumer<Integer, Integer> onVesChange;
   private BiConsumer<Integer, Integer> onSpO2Change;


   /**
    * Column definitions must be set before the commit handlers are installed, because the handlers
    * look their columns up by id and skip any that are missing.
    */
   public ExerciseStepTable(XMLSettingsProperty<TableConfig> tableSetting)
   {
      super(tableSetting);
      setColumnDefinitions(createColumnDefinitions());
      setId("ExerciseStepTable");
      getStyleClass().add("exercise-step-table");


      new SelectFirstItemInTableListener(this).register();

      // Rows are fixed snapshots, so each input listener replaces every row rather than updating
      // cells in place.
      eventList.addListener(ob -> getBackingItems().setAll(createStepTableRows()));
      stMaxReference.addListener(ob -> getBackingItems().setAll(createStepTableRows()));
      stepMap.addListener(ob -> getBackingItems().setAll(createStepTableRows()));
      lead.addListener(ob -> getBackingItems().setAll(createStepTableRows()));
      jPoint.addListener(ob -> getBackingItems().setAll(createStepTableRows()));
      speedUnit.addListener(ob -> getBackingItems().setAll(createStepTableRows()));
      // Hiding the table empties it, because createStepTableRows checks isVisible; showing it
      // again rebuilds the rows.
      visibleProperty().addListener(ob -> getBackingItems().setAll(createStepTableRows()));

      // Cell selection follows editability, so getSelectedCell can report a single selected cell
      // only while the table is editable.
      getSelectionModel().cellSelectionEnabledProperty().bind(editableProperty());

      setHeartRateCommitHandler();
      setBorgCommitHandler();
      setVesCommitHandler();
      setSpo2CommitHandler();
      // Commit handlers belong to the column objects, so they are installed again whenever the
      // column list changes, for example after the configuration rebuilds the columns.
      getColumns().addListener((InvalidationListener) o -> {
         setHeartRateCommitHandler();
         setBorgCommitHandler();
         setVesCommitHandler();
         setSpo2CommitHandler();
      });

   }

   protected abstract Set<IColumnDefinition> createColumnDefinitions();


   /**
    * Returns an empty list when the table is hidden or any required input is missing or empty.
    * Otherwise it makes one row per start time, in the map's sort order. A step is flagged as ST
    * max when the reference time lies between its start and end, inclusive. For example, a step
    * from 60000 to 120000 ms is flagged for a reference at 90000, and also at exactly 120000.
    */
   private List<ExerciseStepTableRow> createStepTableRows()
   {

      if (!isVisible() || stepMap.get() == null || stepMap.get().isEmpty() || eventList.get() == null || eventList.get().isEmpty() || lead.get() == null || lead.get() == ISignal.UNDEFINED || jPoint.get() == null || jPoint.get() == EJPoint.InvalidJPoint)
      {
         return Collections.emptyList();
      }

      List<ExerciseStepTableRow> rows = new ArrayList<>();
      for (int startTimeInMs : stepMap.get().keySet())
      {
         boolean isStMax = false;
         if (stMaxReference.get() != null)
         {
            // The step map is keyed by time, but the provider's end-time lookup needs a step
            // index, hence this conversion.
            int stepIndex = provider.convertTimeKeyToStepIndex(stepMap.get(), startTimeInMs);
            int endTimeInMs = provider.getStepEndTime(stepMap.get(), stepIndex, eventList.get());

            isStMax = stMaxReference.get().getKey() >= startTimeInMs && stMaxReference.get().getKey() <= endTimeInMs;
         }

         ExerciseStepTableRow row = new ExerciseStepTableRow(startTimeInMs, stepMap.get(), eventList.get(), lead.get(), jPoint.get(), speedUnit.get(), isStMax);
         rows.add(row);
      }
      return rows;
   }

   public final void setOnHrChange(BiConsumer<Integer, Integer> onHrChange)
   {
      this.onHrChange = onHrChange;
   }

   public final void setOnBorgChange(BiConsumer<Integer, Short> onBorgChange)
   {
      this.onBorgChange = onBorgChange;

   }

   public final void setOnVesChange(BiConsumer<Integer, Integer> onVesChange)
   {
      this.onVesChange = onVesChange;
   }

   public final void setOnSpO2Change(BiConsumer<Integer, Integer> onSpO2Change)
   {
      this.onSpO2Change = onSpO2Change;
   }

   /**
    * PropertyValueFactory works by reflection on the column id, so the id "heartRate" reads
    * ExerciseStepTableRow.getHeartRate(). A new column needs a row getter whose name matches its
    * id.
    */
   public <T> Callback<TableColumn.CellDataFeatures<ExerciseStepTableRow, T>, ObservableValue<T>> createCellValueFactory(IColumnDefinition definition)
   {
      return new PropertyValueFactory<>(definition.getColumnId());
   }

   public ObjectProperty<ESpeed> speedUnitProperty()
   {
      return speedUnit;
   }

   /**
    * Enum columns are matched by constant. A case with no match throws, and this includes
    * treadmillSpeed, stAmplitude and stSlope when they are passed as enum constants. Other
    * definitions, such as STAmplitudeColumnDefinition, are matched by column id to a right-aligned
    * read-only renderer, and any remaining definition gets the default cell factory.
    */
   public final Callback<?, ?> createCellRenderer(IColumnDefinition definition)
   {
      if (definition instanceof EStepTableColumnDefinition)
      {
         switch ((EStepTableColumnDefinition) definition)
         {
            case step -> {
               return new ExerciseStepRenderer();
            }

            case phaseTime -> {
               return new ReadOnlyCellRenderer<ExerciseStepTableRow, String>(Pos.CENTER_LEFT);
            }

            case mets, respiration, bloodPressure, lactate, bikeSpeed, elevation, load, pain, dyspnea, dizziness -> {
               return new ReadOnlyCellRenderer<ExerciseStepTableRow, String>(Pos.CENTER_RIGHT);
            }
            case heartRate, spo2, borg, ves -> {
               return new EditableCellRenderer();
            }
            default -> throw new IllegalStateException("Tablecolumn " + definition + " has no cell renderer!");
         }
      }
      else
      {
         if (definition.getColumnId().equals(EStepTableColumnDefinition.treadmillSpeed.getColumnId()) || definition.getColumnId().equals(EStepTableColumnDefinition.stAmplitude.getColumnId()) || definition.getColumnId().equals(EStepTableColumnDefinition.stSlope.getColumnId()))
         {
            return new ReadOnlyCellRenderer<ExerciseStepTableRow, String>(Pos.CENTER_RIGHT);
         }
      }
      return TableColumn.DEFAULT_CELL_FACTORY;
   }

   public final ObjectProperty<EJPoint> jPointProperty()
   {
      return jPoint;
   }

   public final ObjectProperty<ISignal> leadProperty()
   {
      return lead;
   }

   public final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty()
   {
      return stepMap;
   }

   public final ObjectProperty<IEventList> eventListProperty()
   {
      return eventList;
   }

   public final ObjectProperty<Pair<Integer, ExerciseReference>> stMaxReferenceProperty()
   {
      return stMaxReference;
   }

   /**
    * Returns null unless the table is editable and exactly one cell is selected, and on null
    * restoreSelection does nothing.
    */
   private TablePosition<ExerciseStepTableRow, ?> getSelectedCell()
   {
      if (this.isEditable() && getSelectionModel().getSelectedCells().size() == 1)
      {
         return getSelectionModel().getSelectedCells().get(0);
      }
      return null;
   }

   /**
    * restores the given cell selection, if any.
    */
   private void restoreSelection(TablePosition<ExerciseStepTableRow, ?> selectedCell)
   {
      // The select is deferred because the callback or the row refresh may replace items and clear
      // the selection. Running it later reselects the same row index and column on the current
      // rows.
      if (selectedCell != null)
      {
         //Perform select in a runlater.
         Platform.runLater(() -> getSelectionModel().select(selectedCell.getRow(), selectedCell.getTableColumn()));
      }
   }

   private void setHeartRateCommitHandler()
   {
      // Does nothing when no column exists for the id, so the column set may leave out any
      // editable column.
      if (this.getColumnForConfig(EStepTableColumnDefinition.heartRate.getColumnId()) == null)
      {
         return;
      }
      this.getColumnForConfig(EStepTableColumnDefinition.heartRate.getColumnId()).setOnEditCommit(new HeartRateEditCommitHandler());
   }

   private void setBorgCommitHandler()
   {
      if (this.getColumnForConfig(EStepTableColumnDefinition.borg.getColumnId()) == null)
      {
         return;
      }
      this.getColumnForConfig(EStepTableColumnDefinition.borg.getColumnId()).setOnEditCommit(new BorgEditCommitHandler());
   }

   private void setVesCommitHandler()
   {
      if (this.getColumnForConfig(EStepTableColumnDefinition.ves.getColumnId()) == null)
      {
         return;
      }
      this.getColumnForConfig(EStepTableColumnDefinition.ves.getColumnId()).setOnEditCommit(new VesEditCommitHandler());
   }

   private void setSpo2CommitHandler()
   {
      if (this.getColumnForConfig(EStepTableColumnDefinition.spo2.getColumnId()) == null)
      {
         return;
      }
      this.getColumnForConfig(EStepTableColumnDefinition.spo2.getColumnId()).setOnEditCommit(new Spo2EditCommitHandler());
   }

   /**
    * An unchanged value only ends editing. Blank text sends null for the row's start time, and
    * text the validator accepts is parsed and sent, so "85" sends 85. Anything else, or a missing
    * callback, re-sets the row so the cell again shows the row's stored string. The selection is
    * restored in every case except the unchanged one.
    */
   private class HeartRateEditCommitHandler implements EventHandler<TableColumn.CellEditEvent<ExerciseStepTableRow, String>>
   {
      @Override
      public void handle(TableColumn.CellEditEvent<ExerciseStepTableRow, String> cellEditEvent)
      {
         // edit(-1, null) ends the edit without calling any callback; Objects.equals also covers
         // null old values.
         if (Objects.equals(cellEditEvent.getOldValue(), cellEditEvent.getNewValue()))
         {
            edit(-1, null);
            return;
         }

         TablePosition<ExerciseStepTableRow, ?> currentSelection = getSelectedCell();
         String newHr = (String) cellEditEvent.getNewValue();
         if (onHrChange != null && Strings.isBlank(newHr))
         {
            // Hr = null if user cleared the string completely
            onHrChange.accept(cellEditEvent.getRowValue().getStartTime(), null);
         }
         else if (onHrChange != null && hrValidator.apply(null, newHr).getMessages().isEmpty())
         {
            onHrChange.accept(cellEditEvent.getRowValue().getStartTime(), Integer.valueOf(newHr));
         }
         else
         {
            // refresh the row so the cell shows its stored value again
            int idx = getBackingItems().indexOf(cellEditEvent.getRowValue());
            // Setting the same row object at its own index fires a list change, which makes the
            // cell redraw from the row and drop the rejected text.
            getBackingItems().set(idx, cellEditEvent.getRowValue());
         }
         restoreSelection(currentSelection);
      }
   }

   /**
    * Follows the heart-rate flow, but it parses a Short and its validator bounds are 0 and 20.
    */
   private class BorgEditCommitHandler implements EventHandler<TableColumn.CellEditEvent<ExerciseStepTableRow, String>>
   {
      @Override
      public void handle(TableColumn.CellEditEvent<ExerciseStepTableRow, String> cellEditEvent)
      {
         if (Objects.equals(cellEditEvent.getOldValue(), cellEditEvent.getNewValue()))
         {
            edit(-1, null);
            return;
         }

         TablePosition<ExerciseStepTableRow, ?> currentSelection = getSelectedCell();
         String newBorg = (String) cellEditEvent.getNewValue();
         if (onBorgChange != null && Strings.isBlank(newBorg))
         {
            // Borg = null if user cleared the string completely
            onBorgChange.accept(cellEditEvent.getRowValue().getStartTime(), null);
         }
         else if (onBorgChange != null && borgValidator.apply(null, newBorg).getMessages().isEmpty())
         {
            onBorgChange.accept(cellEditEvent.getRowValue().getStartTime(), Short.valueOf(newBorg));
         }
         else
         {
            // refresh the row so the cell shows its stored value again
            int idx = getBackingItems().indexOf(cellEditEvent.getRowValue());
            getBackingItems().set(idx, cellEditEvent.getRowValue());
         }
         restoreSelection(currentSelection);
      }
   }

   /**
    * Follows the heart-rate flow with an Integer value and validator bounds of 0 and 9999.
    */
   private class VesEditCommitHandler implements EventHandler<TableColumn.CellEditEvent<ExerciseStepTableRow, String>>
   {
      @Override
      public void handle(TableColumn.CellEditEvent<ExerciseStepTableRow, String> cellEditEvent)
      {
         if (Objects.equals(cellEditEvent.getOldValue(), cellEditEvent.getNewValue()))
         {
            edit(-1, null);
            return;
         }

         TablePosition<ExerciseStepTableRow, ?> currentSelection = getSelectedCell();
         String newVes = (String) cellEditEvent.getNewValue();
         if (onVesChange != null && Strings.isBlank(newVes))
         {
            // Ves = null if user cleared the string completely
            onVesChange.accept(cellEditEvent.getRowValue().getStartTime(), null);
         }
         else if (onVesChange != null && vesValidator.apply(null, newVes).getMessages().isEmpty())
         {
            onVesChange.accept(cellEditEvent.getRowValue().getStartTime(), Integer.valueOf(newVes));
         }
         else
         {
            // refresh the row so the cell shows its stored value again
            int idx = getBackingItems().indexOf(cellEditEvent.getRowValue());
            getBackingItems().set(idx, cellEditEvent.getRowValue());
         }
         restoreSelection(currentSelection);
      }
   }

   /**
    * Follows the heart-rate flow with an Integer value and validator bounds of 0 and 100.
    */
   private class Spo2EditCommitHandler implements EventHandler<TableColumn.CellEditEvent<ExerciseStepTableRow, String>>
   {
      @Override
      public void handle(TableColumn.CellEditEvent<ExerciseStepTableRow, String> cellEditEvent)
      {
         if (Objects.equals(cellEditEvent.getOldValue(), cellEditEvent.getNewValue()))
         {
            edit(-1, null);
            return;
         }

         TablePosition<ExerciseStepTableRow, ?> currentSelection = getSelectedCell();
         String newSpO2 = (String) cellEditEvent.getNewValue();
         if (onSpO2Change != null && Strings.isBlank(newSpO2))
         {
            // SpO2 = null if user cleared the string completely
            onSpO2Change.accept(cellEditEvent.getRowValue().getStartTime(), null);
         }
         else if (onSpO2Change != null && spo2Validator.apply(null, newSpO2).getMessages().isEmpty())
         {
            onSpO2Change.accept(cellEditEvent.getRowValue().getStartTime(), Integer.valueOf(newSpO2));
         }
         else
         {
            // refresh the row so the cell shows its stored value again
            int idx = getBackingItems().indexOf(cellEditEvent.getRowValue());
            getBackingItems().set(idx, cellEditEvent.getRowValue());
         }
         restoreSelection(currentSelection);
      }
   }

}

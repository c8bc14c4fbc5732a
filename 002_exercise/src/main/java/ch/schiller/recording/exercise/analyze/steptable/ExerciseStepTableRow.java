/*
 * Builds an immutable display snapshot of one exercise step. The constructor finds the step's
 * index from its start time, asks StepDataProvider once for each value, and stores the results as
 * strings. The table reads the getters by reflection through column ids, so a getter's name must
 * match its column id. Because nothing changes after construction, the table creates new rows
 * whenever its inputs change.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ecg.pdms.model.event.ESymptomType;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.SortedMap;

/**
 * a row in the exercise table.
 * This aggregates the information of several measurments of a step.
 * A row holds one step in a row and provides easy mapping of the measurements of this step to the table.
 */
public final class ExerciseStepTableRow
{

   /**
    * This is the index the provider uses for every per-step lookup, found from startTime.
    */
   private final int stepIdx;
   private final String stAmplitude;
   private final String stSlope;
   /**
    * This is the step-map key; the commit handlers pass it to the edit callbacks to identify the
    * step.
    */
   private final int startTime;
   private final EExerciseStepType stepType;

   private final String stepName;
   private final String phaseTime;
   private final String time;
   private final String load;
   private final String hr;

   private final String pain;
   private final String dyspnea;
   private final String dizziness;
   private final String spo2;
   private final String respiration;

   // cycle speed
   private final String bikeSpeed;
   // treadmill
   private final String treadmillSpeed;
   private final String elevation;
   private final String mets, lactate;
   private final String borg;
   private final String ves;
   private final String bp;


   /**
    * startTime must be a key of stepMap, because the ST lookups call getMeasurementMap on
    * stepMap.get(startTime) directly. Missing numeric values become empty strings, except bike
    * speed, which becomes "--".
    */
   public ExerciseStepTableRow(int startTime, SortedMap<Integer, ExerciseStep> stepMap, IEventList eventList, ISignal lead, EJPoint jPoint, ESpeed speedUnit, boolean isStMax)
   {
      this.startTime = startTime;

      StepDataProvider provider = new StepDataProvider();
      this.stepIdx = provider.findStepIndexForTime(stepMap, startTime);

      this.stepType = provider.getStepType(eventList, stepIdx);
      // The asterisk marks the step that contains the ST-max reference time, as decided by the
      // table.
      this.stepName = provider.getStepName(eventList, stepMap, stepIdx, true) + (isStMax ? "*" : "");

      // phase time of the step
      this.phaseTime = provider.getPhaseTime(stepMap, stepIdx, eventList);

      // end time of the step
      this.time = provider.getStepEndTimeAsString(stepMap, stepIdx, eventList);

      // Load of the step
      this.load = provider.getStepLoadWattAsString(stepMap, stepIdx);

      // The step's measurements are fetched again for each value that needs them, rather than
      // once.
      Integer hrInt = provider.getHeartRate(provider.getStepMeasurements(stepMap, stepIdx));
      this.hr = hrInt == null ? "" : String.valueOf(hrInt);

      this.pain = provider.getSymptom(stepMap, stepIdx, eventList, ESymptomType.Pain);
      this.dyspnea = provider.getSymptom(stepMap, stepIdx, eventList, ESymptomType.Dyspnea);
      this.dizziness = provider.getSymptom(stepMap, stepIdx, eventList, ESymptomType.Dizziness);

      Integer spo2Int = provider.getSPO2(provider.getStepMeasurements(stepMap, stepIdx));
      this.spo2 = spo2Int == null ? "" : String.valueOf(spo2Int);

      this.respiration = provider.getSymptom(stepMap, stepIdx, eventList, ESymptomType.Respiration);

      Double bikeSpeedDouble = provider.getBikeSpeed(provider.getStepMeasurements(stepMap, stepIdx));
      // "--" is used here where the other numeric fields use an empty string.
      this.bikeSpeed = bikeSpeedDouble == null ? "--" : String.valueOf(bikeSpeedDouble);

      this.treadmillSpeed = provider.getTreadmillSpeed(provider.getStepMeasurements(stepMap, stepIdx), speedUnit);
      this.elevation = provider.getTreadmillElevation(provider.getStepMeasurements(stepMap, stepIdx));

      this.mets = provider.getStepLoadMetsAsString(stepMap, stepIdx);
      this.lactate = provider.getLactateAsString(stepMap, stepIdx, eventList);

      Integer borgInt = provider.getBorg(stepMap, stepIdx, eventList);
      this.borg = borgInt == null ? "" : String.valueOf(borgInt);

      Integer vesInt = provider.getVESCount(provider.getStepMeasurements(stepMap, stepIdx));
      this.ves = vesInt == null ? "" : String.valueOf(vesInt);

      NIBPEvent event = provider.getLatestNIBPEvent(stepMap, stepIdx, eventList);
      this.bp = event == null ? "" : event.getBPDisplayString();

      // If startTime is not a key of stepMap, stepMap.get(startTime) returns null and this line
      // throws.
      String stAmpl = provider.getAmplitude(jPoint, lead, stepMap.get(startTime).getMeasurementMap());
      this.stAmplitude = stAmpl == null ? "" : stAmpl;
      String sts = provider.getSlope(jPoint, lead, stepMap.get(startTime).getMeasurementMap());
      this.stSlope = sts == null ? "" : sts;

   }

   /*
    * Methods called via Reflection for table cell value factory
    */
   public ExerciseStepTableRow getStep()
   {
      // Returns the row itself, so the step column's renderer gets the whole row, including its
      // type and name, rather than a single string.
      return this;
   }

   public EExerciseStepType getStepType()
   {
      return stepType;
   }

   public String getStepName()
   {
      return stepName;
   }

   public int getStartTime()
   {
      return startTime;
   }

   public String getPhaseTime()
   {
      return phaseTime;
   }

   public String getTime()
   {
      return time;
   }

   public String getLoad()
   {
      return load;
   }

   public String getHeartRate()
   {
      return hr;
   }

   public String getBloodPressure()
   {
      return bp;
   }

   public String getStAmplitude()
   {
      return stAmplitude;
   }

   public String getStSlope()
   {
      return stSlope;
   }

   public String getBorg()
   {
      return borg;
   }

   public String getVes()
   {
      return ves;
   }

   public String getPain()
   {
      return pain;
   }

   public String getDyspnea()
   {
      return dyspnea;
   }

   public String getDizziness()
   {
      return dizziness;
   }

   public String getRespiration()
   {
      return respiration;
   }

   public String getSpo2()
   {
      return spo2;
   }

   public String getBikeSpeed()
   {
      return bikeSpeed;
   }

   public String getTreadmillSpeed()
   {
      return treadmillSpeed;
   }

   public String getElevation()
   {
      return elevation;
   }

   public String getMets()
   {
      return mets;
   }

   public String getLactate()
   {
      return lactate;
   }

}

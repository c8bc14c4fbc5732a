/*
 * Supplies Sema2 measurement data for exercise ECG and ergospirometry recordings.
 * getRecordingMeasurements takes the exercise type from the exercise record config event and an
 * abort reason from the abort criteria event, then wraps both with the report's measurement map in
 * a Sema2ExerciseEcgMeasurements, which writes the message fields later. The blood-pressure
 * getters read the resting systolic and diastolic values from the same map. A null model gives
 * null from those getters and an empty measurement set with an Undefined type from
 * getRecordingMeasurements.
 */
package ch.schiller.recording.exercise.sema2;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.event.AbortCriteriaEvent;
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseRecordConfigEvent;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.sema2.ISema2MeasurementProvider;
import ch.schiller.recording.sema2.message.formatter.ISema2RecordingMeasurements;

import java.util.EnumSet;
import java.util.Set;

public class Sema2ExerciseEcgMeasurementProvider implements ISema2MeasurementProvider<IExerciseEcgReportModel> {

   @Override
   public Set<ERecordingType> getRecordingTypes() {
      return EnumSet.of(ERecordingType.ExerciseECG, ERecordingType.ErgoSpirometry);
   }

   /*
    * (non-Javadoc)
    * 
    * @see ch.schiller.recording.sema2.ISema2MeasurementProvider#getRecordingMeasurements (java.lang.Object)
    */
   @Override
   public ISema2RecordingMeasurements getRecordingMeasurements(IExerciseEcgReportModel exerciseEcgData) {
      // These defaults stay in place when an event is absent: Undefined makes the formatter write
      // an empty device type, and a null break reason is written as an empty string.
      EExerciseType exerciseType = EExerciseType.Undefined;
      String breakreason = null;

      if (exerciseEcgData == null) {
         return new Sema2ExerciseEcgMeasurements(exerciseType, MeasurementUtils.EMPTY_SET, breakreason);
      }

      // The cast relies on getSingleEvent returning an ExerciseRecordConfigEvent for this event
      // type; a null result keeps the Undefined default.
      ExerciseRecordConfigEvent event = (ExerciseRecordConfigEvent) exerciseEcgData.getEventList()
            .getSingleEvent(EEventType.EXERCISE_RECORD_CONFIG);
      if (event != null) {
         exerciseType = event.getExerciseType();
      }

      AbortCriteriaEvent abortEvent = (AbortCriteriaEvent) exerciseEcgData.getEventList().getSingleEvent(EEventType.ABORT_CRITERIA);
      // The description is loaded into a TextBlockDocument and read back with getPlainText, so the
      // message gets plain text rather than the stored form.
      if ((abortEvent != null) && (abortEvent.getDescription() != null)) {
         TextBlockDocument document = new TextBlockDocument();
         document.setText(abortEvent.getDescription());
         breakreason = document.getPlainText();
      }

      return new Sema2ExerciseEcgMeasurements(exerciseType, exerciseEcgData.getMeasurementMap(), breakreason);
   }

   @Override
   public Measurement getSystolicBP(IExerciseEcgReportModel exerciseEcgData) {
      if (exerciseEcgData == null) {
         return null;
      }
      // The resting value is returned here, not the exercise maximum.
      return exerciseEcgData.getMeasurementMap().get(ENumericSignal.EXER_BPSYS_REST);
   }

   @Override
   public Measurement getDiastolicBP(IExerciseEcgReportModel exerciseEcgData) {
      if (exerciseEcgData == null) {
         return null;
      }
      return exerciseEcgData.getMeasurementMap().get(ENumericSignal.EXER_BPDIA_REST);
   }

}

/*
 * Writes spirometry measurements into a SEMA2 message through a Sema2MessageFormatter, one
 * labelled field per measurement. The superclass holds a current measurement set, which starts as
 * the reference set given to the constructor. format writes the predicted fields while that set is
 * in place. It then switches the set with setMeasurementSet once per recorded step and writes that
 * step's fields. The steps are pre and post FVC, SVC and MVV, each kept as an Optional taken from
 * an ISpiroReportModel when the object is built. For every step only the first trial's measurement
 * list is used, as a read-only clone.
 */
package ch.schiller.recording.spiro.sema2;

import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.recording.sema2.message.formatter.AbstractSema2MeasurementFormatter;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;
import ch.schiller.recording.spiro.report.ISpiroReportModel;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * All parameters are treated as non-null by default, so the report model given to the second
 * constructor must not be null. A missing step is expressed through an empty Optional rather than
 * a null field.
 */
@ParametersAreNonnullByDefault
public class Sema2SpiroMeasurements extends AbstractSema2MeasurementFormatter {
   /**
    * Index of the first trial in a step's measurement lists. Every step block in format reads only
    * this trial, so further trials recorded for a step are not written to the message.
    */
   private static final int TRIAL1_INDEX = 0;
   /**
    * One Optional per step and phase; the six fields are final and assigned once in a constructor.
    * An empty Optional means the step was not recorded, and format then passes null as the
    * measurement set for that step's block.
    */
   private final Optional<SpirometryData.SpirometryStep> preFVC;
   private final Optional<SpirometryData.SpirometryStep> postFVC;
   private final Optional<SpirometryData.SpirometryStep> preSVC;
   private final Optional<SpirometryData.SpirometryStep> postSVC;
   private final Optional<SpirometryData.SpirometryStep> preMVV;
   private final Optional<SpirometryData.SpirometryStep> postMVV;

   /**
    * Builds a formatter with no data: the empty measurement set stands for the reference values,
    * and every step Optional is empty. As a result each setMeasurementSet call in format receives
    * null.
    */
   public Sema2SpiroMeasurements() {
      super(MeasurementUtils.EMPTY_SET);
      preFVC = Optional.empty();
      postFVC = Optional.empty();
      preSVC = Optional.empty();
      postSVC = Optional.empty();
      preMVV = Optional.empty();
      postMVV = Optional.empty();
   }

   /**
    * Takes the reference measurements and the six step Optionals from the report model once, at
    * construction time. If the model later returns different Optionals, this object keeps the ones
    * it read here.
    */
   public Sema2SpiroMeasurements(ISpiroReportModel spiroReportModel) {
      super(spiroReportModel.getReferenceMeasurements());
      preFVC = spiroReportModel.getPreFVC();
      postFVC = spiroReportModel.getPostFVC();
      preSVC = spiroReportModel.getPreSVC();
      postSVC = spiroReportModel.getPostSVC();
      preMVV = spiroReportModel.getPreMVV();
      postMVV = spiroReportModel.getPostMVV();
   }

   /**
    * Writes the fields in a fixed order: all predicted fields first, then the pre FVC, SVC and MVV
    * trial-one fields, then the post ones in the same order. Each setMeasurementSet call replaces
    * the set that the following addMeasurementValue calls draw on, so a field must stay inside the
    * block of the step it belongs to. For a present step, getMeasurementLists().get(TRIAL1_INDEX)
    * needs at least one trial, whose list is cloned read-only before being handed over.
    */
   @Override
   public void format(Sema2MessageFormatter formatter) {
      // These calls run before the first setMeasurementSet call, while the reference set given to
      // the constructor is current. If moved below that call, they would read the pre FVC trial
      // instead.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FVC, ESema2SpiroMeasurement.FVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEV0_5,
            ESema2SpiroMeasurement.FEV0_5);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEV1_0,
            ESema2SpiroMeasurement.FEV1_0);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEV3_0,
            ESema2SpiroMeasurement.FEV3_0);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEV0_5_FVC,
            ESema2SpiroMeasurement.FEV0_5_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEV1_0_FVC,
            ESema2SpiroMeasurement.FEV1_0_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEV3_0_FVC,
            ESema2SpiroMeasurement.FEV3_0_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEF0_2_1_2,
            ESema2SpiroMeasurement.FEF0_2_1_2);
      // Label and measurement names differ here: the FEF25_75 field takes the FEF25_75_PCT
      // measurement. The pre and post blocks below use the same pairing, as do the FEF75_85, MEF
      // and MIF50 fields.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEF25_75,
            ESema2SpiroMeasurement.FEF25_75_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FEF75_85,
            ESema2SpiroMeasurement.FEF75_85_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_PEF, ESema2SpiroMeasurement.PEF);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MEF75,
            ESema2SpiroMeasurement.MEF75_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MEF50,
            ESema2SpiroMeasurement.MEF50_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MEF25,
            ESema2SpiroMeasurement.MEF25_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FIVC,
            ESema2SpiroMeasurement.FIVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FIV1,
            ESema2SpiroMeasurement.FIV1);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FIV1_FIVC,
            ESema2SpiroMeasurement.FIV1_FIVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_FIV1_FVC,
            ESema2SpiroMeasurement.FIV1_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_PIF, ESema2SpiroMeasurement.PIF);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MIF50,
            ESema2SpiroMeasurement.MIF50_PCT);
      // Predicted SVC, MVV and MV fields come from the same reference set as the FVC ones. The
      // measured values for SVC and MVV are written later, each from its own step.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_SVC, ESema2SpiroMeasurement.SVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_ERV, ESema2SpiroMeasurement.ERV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_IRV, ESema2SpiroMeasurement.IRV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_SVC_TV,
            ESema2SpiroMeasurement.SVC_TV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MVV, ESema2SpiroMeasurement.MVV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MVV_RR,
            ESema2SpiroMeasurement.MVV_RR);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MVV_TV,
            ESema2SpiroMeasurement.MVV_TV);
      // The MV, MV_RR and MV_TV fields appear only in this predicted block; no pre or post block
      // writes them.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MV, ESema2SpiroMeasurement.MV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MV_RR, ESema2SpiroMeasurement.MV_RR);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRED_MV_TV, ESema2SpiroMeasurement.MV_TV);
      // Pre FVC spirometry data
      setMeasurementSet(this.preFVC.isPresent()
            ? this.preFVC.get().getMeasurementLists().get(TRIAL1_INDEX).cloneReadOnly() : null);
      // From here the current set is the first pre FVC trial, or null when no pre FVC step exists.
      // The FVC, FEV, FEF, MEF and inspiratory fields below all read it.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FVC, ESema2SpiroMeasurement.FVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEV0_5,
            ESema2SpiroMeasurement.FEV0_5);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEV1_0,
            ESema2SpiroMeasurement.FEV1_0);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEV3_0,
            ESema2SpiroMeasurement.FEV3_0);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEV0_5_FVC,
            ESema2SpiroMeasurement.FEV0_5_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEV1_0_FVC,
            ESema2SpiroMeasurement.FEV1_0_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEV3_0_FVC,
            ESema2SpiroMeasurement.FEV3_0_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEF0_2_1_2,
            ESema2SpiroMeasurement.FEF0_2_1_2);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEF25_75,
            ESema2SpiroMeasurement.FEF25_75_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FEF75_85,
            ESema2SpiroMeasurement.FEF75_85_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_PEF,
            ESema2SpiroMeasurement.PEF);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MEF75,
            ESema2SpiroMeasurement.MEF75_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MEF50,
            ESema2SpiroMeasurement.MEF50_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MEF25,
            ESema2SpiroMeasurement.MEF25_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FIVC,
            ESema2SpiroMeasurement.FIVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FIV1,
            ESema2SpiroMeasurement.FIV1);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FIV1_FIVC,
            ESema2SpiroMeasurement.FIV1_FIVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_FIV1_FVC,
            ESema2SpiroMeasurement.FIV1_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_PIF, ESema2SpiroMeasurement.PIF);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MIF50,
            ESema2SpiroMeasurement.MIF50_PCT);
      // Pre SVC spirometry data
      setMeasurementSet(this.preSVC.isPresent()
            ? this.preSVC.get().getMeasurementLists().get(TRIAL1_INDEX).cloneReadOnly() : null);
      // The pre SVC trial has replaced the pre FVC set, so only the four SVC-related fields are
      // written in this block. An FVC field added here would read the SVC trial.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_SVC, ESema2SpiroMeasurement.SVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_ERV, ESema2SpiroMeasurement.ERV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_IRV, ESema2SpiroMeasurement.IRV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_SVC_TV,
            ESema2SpiroMeasurement.SVC_TV);
      // Pre MVV spirometry data
      setMeasurementSet(this.preMVV.isPresent()
            ? this.preMVV.get().getMeasurementLists().get(TRIAL1_INDEX).cloneReadOnly() : null);
      // The pre MVV block writes three fields from the first pre MVV trial, or from null when that
      // step is absent.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MVV, ESema2SpiroMeasurement.MVV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MVV_RR,
            ESema2SpiroMeasurement.MVV_RR);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_PRE_TRIAL1_MVV_TV,
            ESema2SpiroMeasurement.MVV_TV);
      // Post FVC spirometry data
      setMeasurementSet(this.postFVC.isPresent()
            ? this.postFVC.get().getMeasurementLists().get(TRIAL1_INDEX).cloneReadOnly() : null);
      // The post blocks repeat the pre blocks field for field, with POST labels and the post
      // step's first trial as source. For example, SPIRO_POST_TRIAL1_FVC takes FVC from postFVC's
      // trial at index 0.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FVC,
            ESema2SpiroMeasurement.FVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEV0_5,
            ESema2SpiroMeasurement.FEV0_5);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEV1_0,
            ESema2SpiroMeasurement.FEV1_0);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEV3_0,
            ESema2SpiroMeasurement.FEV3_0);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEV0_5_FVC,
            ESema2SpiroMeasurement.FEV0_5_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEV1_0_FVC,
            ESema2SpiroMeasurement.FEV1_0_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEV3_0_FVC,
            ESema2SpiroMeasurement.FEV3_0_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEF0_2_1_2,
            ESema2SpiroMeasurement.FEF0_2_1_2);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEF25_75,
            ESema2SpiroMeasurement.FEF25_75_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FEF75_85,
            ESema2SpiroMeasurement.FEF75_85_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_PEF,
            ESema2SpiroMeasurement.PEF);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MEF75,
            ESema2SpiroMeasurement.MEF75_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MEF50,
            ESema2SpiroMeasurement.MEF50_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MEF25,
            ESema2SpiroMeasurement.MEF25_PCT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FIVC,
            ESema2SpiroMeasurement.FIVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FIV1,
            ESema2SpiroMeasurement.FIV1);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FIV1_FIVC,
            ESema2SpiroMeasurement.FIV1_FIVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_FIV1_FVC,
            ESema2SpiroMeasurement.FIV1_FVC_RAT);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_PIF,
            ESema2SpiroMeasurement.PIF);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MIF50,
            ESema2SpiroMeasurement.MIF50_PCT);
      // Post SVC spirometry data
      setMeasurementSet(this.postSVC.isPresent()
            ? this.postSVC.get().getMeasurementLists().get(TRIAL1_INDEX).cloneReadOnly() : null);
      // The post SVC trial is now current; as in the pre block, only SVC, ERV, IRV and SVC_TV are
      // taken from it.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_SVC, ESema2SpiroMeasurement.SVC);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_ERV, ESema2SpiroMeasurement.ERV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_IRV, ESema2SpiroMeasurement.IRV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_SVC_TV,
            ESema2SpiroMeasurement.SVC_TV);
      // Post MVV spirometry data
      setMeasurementSet(this.postMVV.isPresent()
            ? this.postMVV.get().getMeasurementLists().get(TRIAL1_INDEX).cloneReadOnly() : null);
      // After this switch, the post MVV set (or null) stays current when format returns; nothing
      // in this method restores the reference set.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MVV, ESema2SpiroMeasurement.MVV);
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MVV_RR,
            ESema2SpiroMeasurement.MVV_RR);
      // This is the last field written. A field for another step needs its own setMeasurementSet
      // call ahead of it, so that it does not read the post MVV trial.
      this.addMeasurementValue(formatter, ESema2FieldLabel.SPIRO_POST_TRIAL1_MVV_TV,
            ESema2SpiroMeasurement.MVV_TV);
   }
}

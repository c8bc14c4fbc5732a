/*
 * Turns a placeholder in interpretation text into its signal averaged ECG value. getValue first
 * looks the block's ID up among the SaECG placeholders. Unknown IDs go to the patient and visit
 * support in the superclass. Known ones are read from an SaEcgDataProvider built over the model's
 * current measurements. The constructor only forwards the display and unit settings to that
 * superclass.
 */
package ch.schiller.recording.saecg.interpretation;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.recording.PatientVisitRecordingPlaceholderSupport;
import ch.schiller.recording.saecg.ISaEcgModel;
import ch.schiller.recording.saecg.SaEcgDataProvider;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Supports resolving placeholder IDs of the interpretation text.
 *
 */
public final class SaEcgPlaceholderSupport extends PatientVisitRecordingPlaceholderSupport<ISaEcgModel> {

   public SaEcgPlaceholderSupport(
         boolean displaySeconds,
         ReadOnlyObjectProperty<EDateFormat> dateFormatSetting,
         ReadOnlyObjectProperty<ETimeFormat> timeFormatSetting,
         ReadOnlyObjectProperty<EHeight> heightSetting,
         ReadOnlyObjectProperty<EWeight> weightSetting) {
      super(displaySeconds, dateFormatSetting, timeFormatSetting, heightSetting, weightSetting);
   }

   @Override
   protected String getValue(
         ISaEcgModel model,
         PlaceholderTextBlock placeholderTextBlock) {

      // fromId accepts only the prefixed ID, so a block holding a bare constant name is resolved
      // by the superclass, not here.
      ESaEcgPlaceholder placeholder = ESaEcgPlaceholder.fromId(placeholderTextBlock.getId());

      if (placeholder == null) {
         return super.getValue(model, placeholderTextBlock);
      }
      else {
         // A new provider is built on each call, so the value reflects whatever measurement set
         // the property holds at that moment.
         SaEcgDataProvider dataProvider = new SaEcgDataProvider(null, (IMeasurementSet) model.measurementsProperty().get());
         switch (placeholder) {
            case CorrelationTemplate:
               // Only the correlation text also depends on the model's selected master lead and
               // polarity.
               return dataProvider.getCorrelationAsString(
                     (ESaMasterlead) model.masterleadProperty().get(),
                     (ESaPolarity) model.polarityProperty().get());
            case HeartRate:
               return dataProvider.getHrAsString();
            case QRSDuration:
               return dataProvider.getQrsDurationAsString();
            case AcceptedBeats:
               return dataProvider.getAcceptedBeatsAsString();
            case RejectedBears:
               return dataProvider.getRejectedBeatsAsString();
            case HFDuration:
               return dataProvider.getHfDurationAsString();
            case RMS:
               return dataProvider.getRmsAsString();
            case LASDuration:
               return dataProvider.getLasDurationAsString();
            case Noise:
               return dataProvider.getNoiseAsString();
            // Reached only for a constant with no case above, so a new ESaEcgPlaceholder constant
            // needs its own case or this throws.
            default:
               throw new IllegalStateException("Placeholder [" + placeholder + "] is not handled");
         }
      }

   }
}

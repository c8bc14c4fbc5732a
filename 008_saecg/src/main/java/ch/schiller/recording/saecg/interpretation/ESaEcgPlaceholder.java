/*
 * Lists the signal averaged ECG values that interpretation text can embed; each ID joins the SaECG
 * recording type name with the constant name, and fromId maps an ID back by a linear scan over all
 * constants.
 */
package ch.schiller.recording.saecg.interpretation;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

/**
 * Defines signal averaged ECG specific placeholders.
 *
 */
enum ESaEcgPlaceholder implements IPlaceholder {
   CorrelationTemplate,
   HeartRate,
   QRSDuration,
   HFDuration,
   AcceptedBeats,
   RejectedBears,
   RMS,
   LASDuration,
   Noise;

   @Override
   public String getId() {
      return ERecordingType.SaECG.name() + name();
   }

   @Override
   public String getDisplayName() {
      return EnumTranslator.translate(this);
   }

   /**
    * A bare constant name such as "RMS" matches nothing here and returns null.
    */
   public static ESaEcgPlaceholder fromId(String id) {

      for (ESaEcgPlaceholder placeholder : values()) {
         if (placeholder.getId().equals(id)) {
            return placeholder;
         }
      }

      return null;
   }

}

package ch.schiller.recording.saecg.interpretation;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.AbstractPlaceholderProvider;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides the list of available placeholders for the interpretation text.
 *
 */
public final class SaEcgPlaceholderProvider extends AbstractPlaceholderProvider {

   /**
    * Ties this provider to signal averaged ECG recordings only.
    */
   @Override
   public ERecordingType getRecordingType() {
      return ERecordingType.SaECG;
   }

   @Override
   public Set<IPlaceholder> getPlaceholders() {

      // Copies the base set first, so adding the signal averaged ECG constants leaves the set
      // returned by the base provider unchanged.
      Set<IPlaceholder> placeholders = new HashSet<>(super.getPlaceholders());
      placeholders.addAll(Arrays.asList(ESaEcgPlaceholder.values()));
      return placeholders;
   }

   /**
    * Matches on getId() or on the bare constant name, and falls back to the base provider when
    * nothing matches.
    */
   @Override
   public IPlaceholder getPlaceholder(String id) {

      for (ESaEcgPlaceholder placeholder : ESaEcgPlaceholder.values()) {
         if (placeholder.getId().equals(id) || placeholder.name().equals(id)) {
            return placeholder;
         }
      }

      return super.getPlaceholder(id);
   }

}

/*
 * Supplies interpretation-text placeholders for resting ECG recordings. It merges the base
 * provider's placeholders with every ERestingEcgPlaceholder constant, and it resolves ids against
 * those constants before the base provider.
 */
package ch.schiller.recording.recg.interpretation;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.AbstractPlaceholderProvider;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The resting ECG specific provider for interpretation text placeholders.
 *
 */
public final class RestingEcgPlaceholderProvider extends AbstractPlaceholderProvider {

  @Override
  public ERecordingType getRecordingType() {
    return ERecordingType.RestingECG;
  }
  
  @Override
  public Set<IPlaceholder> getPlaceholders() {
    // Builds a new HashSet from the base placeholders so the base set is left unchanged, then adds
    // all resting ECG constants to it.
    Set<IPlaceholder> placeholders = new HashSet<>(super.getPlaceholders());
    placeholders.addAll(Arrays.asList(ERestingEcgPlaceholder.values()));
    return placeholders;
  }
  
  @Override
  public IPlaceholder getPlaceholder(String id) {
    for (ERestingEcgPlaceholder placeholder : ERestingEcgPlaceholder.values()) {
      if (placeholder.name().equals(id)) {
        return placeholder;
      }
    }

    // Any id that matches no resting ECG constant, including a null id, is delegated to the base
    // provider.
    return super.getPlaceholder(id);
  }
}

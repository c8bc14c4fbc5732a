/*
 * Supplies the text blocks for RECG documents. These are the acronym entries for the default
 * locale, minus three excluded keys, plus one block per measurement in the current set. Any change
 * to the measurements property triggers a full reload through the inherited loadTextBlocks.
 */
package ch.schiller.recording.recg;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.ui.interpretationeditor.textblock.AcronymTextBlock;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.interpretationeditor.textblock.MeasurementTextBlock;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Special provider for the RECG documents.
 */
public final class RecgTextBlockProvider extends TextBlockProvider {
  /**
   * These three acronym keys are skipped in loadAcronyms, so they never appear as text blocks.
   */
  private static final int NORMAL_ECG_IN_ATHLETES = 61457;
  private static final int BORDERLINE_ECG_IN_ATHLETES = 61459;
  private static final int ABNORMAL_ECG_IN_ATHLETES = 61461;
  private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>();

  /**
   * C'tor. Creates a new instance.
   */
  public RecgTextBlockProvider() {
    super(ETextblockDocumentMimeType.RECG);
    // The listener fires on every change, including setting the property to null, and reloads all
    // blocks each time.
    measurements.addListener(e -> loadTextBlocks());
  }

  public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
    return measurements;
  }

  @Override
  protected void loadAcronyms(final Set<ITextBlock> mergedBlocks) {
    // The locale is read at each load, so a change to the default locale takes effect on the next
    // reload.
    final Map<Integer, String> acronyms = findAcronymProvider(getMimeType()).getTextBlockMap(Locale.getDefault());
    for (final Map.Entry<Integer, String> entry : acronyms.entrySet()) {
      if (entry.getKey().intValue() != NORMAL_ECG_IN_ATHLETES
          && entry.getKey().intValue() != BORDERLINE_ECG_IN_ATHLETES
          && entry.getKey().intValue() != ABNORMAL_ECG_IN_ATHLETES) {
        // The acronym provider is looked up again for each added entry to get its domain id.
        mergedBlocks.add(new AcronymTextBlock(findAcronymProvider(getMimeType()).getDomainId(),
            entry.getKey(), entry.getValue()));
      }
    }
  }

  @Override
  protected void loadAdditionalTextBlocks(final Set<ITextBlock> mergedBlocks) {
    // When no measurement set has been assigned, only the acronym and inherited blocks remain.
    if (measurements != null && measurements.get() != null) {
      addMeasurements(measurements.get(), mergedBlocks);
    }
  }

  private void addMeasurements(final IMeasurementSet measurements, final Set<ITextBlock> mergedBlocks) {
    // Each measurement becomes one block holding its signal and value.
    for (final Measurement measurement : measurements) {
      mergedBlocks.add(new MeasurementTextBlock(measurement.getSignal(), measurement.getValue()));
    }
  }
}

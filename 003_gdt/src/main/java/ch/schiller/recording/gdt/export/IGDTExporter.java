/*
 * Contract for exporting a recording together with its patient and recording data, and for writing
 * a 6302 message for a patient with a given config provider.
 */
package ch.schiller.recording.gdt.export;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.gdt.IGDTConfigProvider;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface IGDTExporter {
  void exportRecording(Patient patient, Recording recording, RecordingData recordingData);

  void export6302(@Nonnull ERecordingType recordingType, @Nonnull Patient patient,
      @Nonnull IGDTConfigProvider configProvider);
}

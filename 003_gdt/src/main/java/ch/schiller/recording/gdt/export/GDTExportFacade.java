/*
 * Writes outgoing GDT messages into the configured export directory: a 6310 result message for a
 * recording and a 6302 message for a patient. The ids and the GDTFileNameGenerator are taken from
 * the config provider once, at construction. For a recording, the 6310 message is first built by
 * the message factory. It then gets measurements from the first matching measurement provider and,
 * depending on the configured PDF mode, a reference to a generated or copied PDF. Finally it is
 * stored with the configured charset, format options and part-file flag.
 */
package ch.schiller.recording.gdt.export;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.gdt.EGDTPdfMode;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.IGDTMeasurementProvider;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.message.GDT6302;
import ch.schiller.recording.gdt.message.GDT6310;
import ch.schiller.recording.gdt.message.GDTMessageFactoryImpl;
import ch.schiller.recording.gdt.model.ArchiveFileReference;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Facade for GDT export of recordings and 6302 messages.
 */
@ParametersAreNonnullByDefault
public final class GDTExportFacade {

  private final IGDTConfigProvider configProvider;
  private final String emrId;
  private final String deviceId;

  private final GDTFileNameGenerator fileNameGenerator;

  /**
   * Constructor.
   *
   * @param configProvider the gdt configuration provider. Never <code>null</code>.
   */
  public GDTExportFacade(IGDTConfigProvider configProvider) {
    this.configProvider = configProvider;
    this.emrId = configProvider.getEmrId();
    this.deviceId = configProvider.getDeviceId();
    this.fileNameGenerator = new GDTFileNameGenerator(configProvider);
  }

  /**
   * Method for exporting 6310 GDT Format from a Recording.
   *
   * @param recording the recording.
   * @param data the ECG analysis result. Might be <code>null</code> if no reports are calculated.
   * @param reportConfig the report configuration. Never <code>null</code>.
   */
  public void exportRecording(Recording recording, IReportDataModel data,
      ReportConfig reportConfig) {
    // For a result message the EMR id is the receiver and the device id the sender.
    final Path gdtMessageFile = fileNameGenerator.generateExportFileName(emrId, deviceId);

    final GDTMessageFactoryImpl gdtMessageFactory = new GDTMessageFactoryImpl();
    final GDT6310 gdt6310Message = gdtMessageFactory.createMessageType6310(recording, emrId,
        deviceId);

    // Without report data no measurements are added, and the PDF name falls back to
    // ELeadConfiguration.UNDEFINED.
    if (data != null) {
      addMeasurementsBasedOnRecordingType(recording.getRecordingType(), data, gdt6310Message);
    }

    // In Create mode the PDF reference is set only if an IPdfGenerator service is found and its
    // create returns true. If the generator is missing or creation fails, the message is stored
    // without a PDF reference.
    if (configProvider.getGDTPdfObject().getMode() == EGDTPdfMode.Create) {
      String pdfFileName =
          fileNameGenerator.generatePdfFileName(recording,
              data == null ? ELeadConfiguration.UNDEFINED : data.getLeadConfiguration());
      Path pdfFilePath = Paths.get(this.configProvider.getExportDirectory()).resolve(pdfFileName);

      Optional<IPdfGenerator> artifactGenerator = ServiceLookup.lookupOptional(IPdfGenerator.class);
      artifactGenerator.ifPresent(
          generator -> {
            if (generator.create(pdfFilePath, recording, data, reportConfig)) {
              gdt6310Message.setPdfFileReference(createPdfReportArchiveFileRef(pdfFilePath));
              gdt6310Message.setUseAbsolutePath(configProvider.useAbsolutePdfPath());
            }
          });
    } else if (configProvider.getGDTPdfObject().getMode() == EGDTPdfMode.Link) {

      // In Link mode an existing PDF at the configured path is copied under the generated name
      // into the export directory, replacing any file already there. A null path or pattern, or a
      // missing source file, leaves the message without a PDF reference.
      Path source = this.configProvider.getGDTPdfObject().getPath();
      String pattern = this.configProvider.getGDTPdfObject().getPattern();

      if (Objects.nonNull(source) && Objects.nonNull(pattern) && Files.exists(source)) {
        String pdfFileName =
            fileNameGenerator.generatePdfFileName(recording,
                data == null ? ELeadConfiguration.UNDEFINED : data.getLeadConfiguration());
        Path target = Paths.get(this.configProvider.getExportDirectory()).resolve(pdfFileName);

        try {
          Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
          // A copy failure aborts the export before the GDT file is written.
          throw new GDTException("Error while copy linked pdf: " + ex.getMessage(), ex);
        }
        gdt6310Message.setPdfFileReference(createPdfReportArchiveFileRef(target));
        gdt6310Message.setUseAbsolutePath(configProvider.useAbsolutePdfPath());
      }
    }

    // Stored last, so the file contains the measurements and PDF reference set above.
    gdt6310Message.store(
        gdtMessageFile,
        Charset.forName(configProvider.getCharset()),
        configProvider.getFormatOptions(),
        configProvider.usePartFile());
  }

  /**
   * The identifier is constant, so every exported 6310 message refers to its PDF with the same
   * content id.
   */
  private ArchiveFileReference createPdfReportArchiveFileRef(Path pdfFilepath) {
    // The identifier of the pdf report content.
    final String identifier = "000001";
    // The file format is simply PDF.
    final String format = "PDF";
    // The content description provides a useful, language dependant string.
    final String description =
        I18N.translate(GDTExportFacade.class, "GDT.Export.6310.PdfContentDescription");

    return new ArchiveFileReference(identifier, format, description, pdfFilepath);
  }

  /** Method for exporting 6302 GDT Format from a Patient. */
  public void export6302(ERecordingType recordingType, Patient patient) {
    // Here the device id is the receiver and the EMR id the sender, the reverse of
    // exportRecording.
    final Path exportFile = fileNameGenerator.generateExportFileName(deviceId, emrId);
    final GDTMessageFactoryImpl gdtMessageFactory = new GDTMessageFactoryImpl();
    final GDT6302 gdt6302Message =
        gdtMessageFactory.createMessageType6302(recordingType, patient, deviceId, emrId);
    gdt6302Message.store(
        exportFile,
        Charset.forName(configProvider.getCharset()),
        configProvider.getFormatOptions(),
        configProvider.usePartFile());
  }

  /**
   * Only the first provider whose declared types include the recording type is used; later matches
   * are ignored. If none matches, the message has no measurements.
   */
  private void addMeasurementsBasedOnRecordingType(ERecordingType recordingType,
      IReportDataModel data, GDT6310 gdt6310Message) {
    for (final IGDTMeasurementProvider<IReportDataModel> provider : ServiceLookup.lookupAll(
        IGDTMeasurementProvider.class)) {
      if (provider.getRecordingTypes().contains(recordingType)) {
        gdt6310Message.setRecordingMeasurements(provider.getRecordingMeasurements(data));
        break;
      }
    }
  }

}

/*
 * Builds export file names from the GDT config: the GDT message path in the export directory and
 * the PDF name derived from the configured pattern. The export directory is resolved once, at
 * construction. A PDF name passes through a fixed sequence: it gets a .pdf ending, a rolling
 * number in Autoincrement mode, the report format, the recording data, and finally removal of
 * invalid characters.
 */
package ch.schiller.recording.gdt.export;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.model.EGDTFileExtensionMode;
import ch.schiller.recording.gdt.util.GDTUtils;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.utils.RecordingPatternReplacer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import javax.annotation.Nonnull;

public class GDTFileNameGenerator {

  private final IGDTConfigProvider config;

  private final Path exportDirectory;

  public GDTFileNameGenerator(IGDTConfigProvider config) {
    this.config = config;
    this.exportDirectory = Paths.get(config.getExportDirectory());
  }

  public Path generateExportFileName(String receiverId, String senderId) {
    String gdtFileName;
    // Only the directory-scanning dynamic suffix can throw IOException, which is rethrown as
    // GDTException. Every other mode uses the static extension.
    if (config.getFileExtensionMode() == EGDTFileExtensionMode.Autoincrement) {
      try {
        gdtFileName = GDTUtils.createFileNameDynamicSuffix(receiverId, senderId, exportDirectory);
      } catch (IOException ex) {
        throw new GDTException("Could not create the GDT message file name", ex);
      }
    } else {
      gdtFileName = GDTUtils.createFileNameStaticSuffix(receiverId, senderId,
          config.getStaticFileExtension());
    }
    return exportDirectory.resolve(gdtFileName);
  }

  public String generatePdfFileName(Recording recording, ELeadConfiguration leadConfig) {
    String pdfFileName = config.getGDTPdfObject().getPattern();

    // Order matters: the rolling number is inserted before the last ".pdf", so that ending must
    // already be present.
    pdfFileName = appendPdfExtensionIfNecesary(pdfFileName);
    pdfFileName = appendFileRollingNumber(pdfFileName);
    pdfFileName =
        replaceReportFormatPlaceHolder(pdfFileName, recording.getRecordingType(), leadConfig,
            recording.getInterpretationAlgorithm());
    pdfFileName =
        RecordingPatternReplacer.replacePatternWithRecordingData(pdfFileName, recording);
    pdfFileName = RecordingPatternReplacer.removeInvalidChars(pdfFileName);
    return pdfFileName;
  }

  private String appendPdfExtensionIfNecesary(@Nonnull String pdfFilename) {
    // The check is case-insensitive, so "Ecg.PDF" is kept as is.
    if (pdfFilename.toLowerCase().endsWith(".pdf")) {
      return pdfFilename;
    }
    return pdfFilename + ".pdf";
  }

  private String appendFileRollingNumber(@Nonnull String pdfFilename) {
    final String fileRollingNumber = getFileRollingNumber(config, exportDirectory);
    if (Strings.isEmpty(fileRollingNumber)) {
      return pdfFilename;
    }
    // lastIndexOf on the lowercased name also finds upper-case endings; for example, "Ecg.PDF"
    // with suffix S becomes "Ecg.S.pdf".
    return pdfFilename.substring(0, pdfFilename.toLowerCase().lastIndexOf(".pdf")) + "."
        + fileRollingNumber + ".pdf";
  }

  private String getFileRollingNumber(IGDTConfigProvider config, Path exportDirectory) {
    // Modes other than Autoincrement get an empty number, so the name is left unchanged.
    if (config.getFileExtensionMode()!= EGDTFileExtensionMode.Autoincrement) {
      return "";
    }
    try {
      return GDTUtils.createFileSuffix(exportDirectory);
    } catch (IOException ex) {
      throw new GDTException("Could not determine file rolling number", ex);
    }
  }

  private String replaceReportFormatPlaceHolder(@Nonnull String pdfFilename,
      ERecordingType recordingType, ELeadConfiguration leadConfig,
      EInterpretationAlgorithm interpretationAlgorithm) {
    // Without an IPdfGenerator service the name is returned untouched. The format's display name
    // uses the JVM default locale rather than the config's getLocale.
    return ServiceLookup.lookupOptional(IPdfGenerator.class)
        .map(generator -> generator.getReportFormat(recordingType, leadConfig,
            interpretationAlgorithm))
        .map(format -> RecordingPatternReplacer.replacePatternWithReportFormat(pdfFilename, format.getDisplayName(Locale.getDefault())))
        .orElse(pdfFilename);
  }

}

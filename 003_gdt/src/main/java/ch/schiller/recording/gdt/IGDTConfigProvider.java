package ch.schiller.recording.gdt;

import ch.schiller.recording.gdt.model.EGDTFileExtensionMode;

import java.util.Locale;
import java.util.Map;

/**
 * Supplies GDT settings for import and export. getCharset must name a charset Charset.forName
 * accepts. GDTExportFacade copies the ids once at construction.
 */
public interface IGDTConfigProvider {

  /** Static file extension used if the file extension mode is static. */
  String STATIC_GDT_EXTENSION = "GDT";

  /** Provide the pdf file naming convention. */
  GDTPdfObject getGDTPdfObject();

  /** True if the absolute pdf path should be stored in the GDT report. */
  boolean useAbsolutePdfPath();

  /**
   * True if a part file is used when storing the GDT message.
   * <code>false</code> by default.
   */
  default boolean usePartFile() {
    return false;
  }

  /**
   * Provide the emr-id which is used in the GDT-header as sender-id for incoming request messages
   * from external HIS/KIS systems and as receiver-id for outgoing result messages, e.g. created
   * after a recording has been performed.
   */
  String getEmrId();

  /**
   * Provide the device-id which is used in the GDT-header as receiver-id for incoming request
   * messages from external HIS/KIS systems and as sender-id for outgoing result messages, e.g.
   * created after a recording has been performed.
   */
  String getDeviceId();

  /** Provide the directory where to import GDT files. */
  String getImportDirectory();

  /** Provide the directory where to export GDT files. */
  String getExportDirectory();

  /**
   * Provide the File extension mode used to generate the file extension for outgoing GDT report
   * files, e.g. generated after a recording has been performed.
   */
  EGDTFileExtensionMode getFileExtensionMode();

  /**
   * Provide the static extension for report files if file extension mode is static.
   */
  String getStaticFileExtension();

  /** Provide the charset used to write GDT files. */
  String getCharset();

  /**
   * Defaults to the JVM locale; the pdf report format name in GDTFileNameGenerator uses
   * Locale.getDefault() directly.
   */
  default Locale getLocale() {
    return Locale.getDefault();
  }

  /**
   * Provide the format options used when writing out GDT files.
   */
  Map<String, Object> getFormatOptions();

  /**
   * Returns true if the GDT import setting are OK.
   */
  boolean isImportSettingOK();

  /**
   * Returns true if the GDT export setting are OK.
   */
  boolean isExportSettingOK();
}

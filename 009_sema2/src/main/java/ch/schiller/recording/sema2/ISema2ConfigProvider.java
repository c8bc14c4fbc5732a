/*
 * Supplies SEMA2 import/export directories, charset name, format options and PDF attachment flags.
 */
package ch.schiller.recording.sema2;

import java.util.Map;

/**
 * SEMA2 configuration provider.
 */
public interface ISema2ConfigProvider {

	boolean attachPdf();

	boolean useAbsolutePdfPath();

	String getImportDirectory();

	String getExportDirectory();

	String getCharset();

	/**
	 * Sema2ExportFacade casts the "exportValidatedInterpretation" entry to Boolean.
	 */
	Map<String, Object> getFormatOptions();

	boolean isImportSettingOK();

	boolean isExportSettingOK();

}

/*
 * Answers the GDT and patient-query settings by reading the recording settings from the supplier
 * on every call, so edited settings take effect without a new provider. Relative folders are
 * resolved against the data folder given at construction; an absolute one replaces it, as
 * Path.resolve does. The two check methods combine the getters: both need an EMR id and a device
 * id, import also an existing import folder, export an existing export folder and a supported
 * charset.
 */
package ch.schiller.workstation.recording;

import ch.schiller.recording.gdt.GDTPdfObject;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTFileExtensionMode;
import ch.schiller.services.pdq.IPdqConfigProvider;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The GDT settings (and the patient query's) from the recording settings; folders are taken from the data folder. */
public class GdtConfigProvider implements IGDTConfigProvider, IPdqConfigProvider {

    /**
     * Read again on each call; nothing is cached here.
     */
    private final Supplier<RecordingSettings> settings;
    private final Path dataFolder;

    public GdtConfigProvider(Supplier<RecordingSettings> settings, Path dataFolder) {
        this.settings = settings;
        this.dataFolder = dataFolder;
    }

    private RecordingSettings.Gdt gdt() {
        return settings.get().gdt;
    }

    @Override
    public GDTPdfObject getGDTPdfObject() {
        String link = gdt().pdfLinkPath;
        // Without a link path the PDF object gets null, not the data folder itself.
        return new GDTPdfObject(gdt().pdfMode, gdt().pdfPattern, link == null ? null : dataFolder.resolve(link));
    }

    @Override
    public boolean useAbsolutePdfPath() {
        return gdt().absolutePdfPath;
    }

    @Override
    public boolean usePartFile() {
        return gdt().usePartFile;
    }

    @Override
    public String getEmrId() {
        return gdt().emrId;
    }

    @Override
    public String getDeviceId() {
        return gdt().deviceId;
    }

    @Override
    public String getImportDirectory() {
        return dataFolder.resolve(gdt().importDirectory).toString();
    }

    @Override
    public String getExportDirectory() {
        return dataFolder.resolve(gdt().exportDirectory).toString();
    }

    @Override
    public EGDTFileExtensionMode getFileExtensionMode() {
        return gdt().fileExtensionMode;
    }

    @Override
    public String getStaticFileExtension() {
        return gdt().staticFileExtension;
    }

    @Override
    public String getCharset() {
        return gdt().charset;
    }

    @Override
    public Map<String, Object> getFormatOptions() {
        // A new map on each call, holding the measurement export type and whether validated
        // interpretations are exported.
        Map<String, Object> options = new HashMap<>();
        options.put(GDTMessageFormatter.OPTION_MEASUREMENT_EXPORT_TYPE, gdt().measurementExportType);
        options.put(GDTMessageFormatter.OPTION_EXPORT_VALIDATED_INTERPRETATION, gdt().exportValidatedInterpretation);
        return options;
    }

    @Override
    public boolean isImportSettingOK() {
        return isSet() && Files.isDirectory(Path.of(getImportDirectory()));
    }

    @Override
    public boolean isExportSettingOK() {
        return isSet() && Files.isDirectory(Path.of(getExportDirectory())) && Sema2ConfigProvider.isCharsetSupported(getCharset());
    }

    private boolean isSet() {
        // Null or whitespace-only values count as unset, so either id missing fails both checks.
        return !isBlank(getEmrId()) && !isBlank(getDeviceId());
    }

    private static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    @Override
    public EEmrIntegration getEmrIntegration() {
        return settings.get().emrIntegration;
    }

    @Override
    public Path getPdqDirectory() {
        return dataFolder.resolve(gdt().pdqDirectory);
    }

    @Override
    public int getPdqTimeout() {
        return gdt().pdqTimeout;
    }
}

/*
 * Adapts the recording settings to the SEMA2 configuration interface. Every getter reads the
 * settings through the supplier on each call, so a change to the settings shows up without a new
 * provider. The import and export folders are resolved against the data folder. The two OK checks
 * test the resolved folders on disk, and for export they also test the charset name.
 */
package ch.schiller.workstation.recording;

import ch.schiller.recording.sema2.ISema2ConfigProvider;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

/** The SEMA2 settings from the recording settings; folders are taken from the data folder. */
public class Sema2ConfigProvider implements ISema2ConfigProvider {

    private final Supplier<RecordingSettings> settings;
    private final Path dataFolder;

    public Sema2ConfigProvider(Supplier<RecordingSettings> settings, Path dataFolder) {
        this.settings = settings;
        this.dataFolder = dataFolder;
    }

    private RecordingSettings.Sema2 sema2() {
        return settings.get().sema2;
    }

    @Override
    public boolean attachPdf() {
        return sema2().attachPdf;
    }

    @Override
    public boolean useAbsolutePdfPath() {
        return sema2().absolutePdfPath;
    }

    @Override
    public String getImportDirectory() {
        // Path.resolve returns the configured folder unchanged when it is absolute; a relative
        // folder such as "import" ends up under the data folder.
        return dataFolder.resolve(sema2().importDirectory).toString();
    }

    @Override
    public String getExportDirectory() {
        return dataFolder.resolve(sema2().exportDirectory).toString();
    }

    @Override
    public String getCharset() {
        return sema2().charset;
    }

    @Override
    public Map<String, Object> getFormatOptions() {
        return Map.of(Sema2MessageFormatter.OPTION_EXPORT_VALIDATED_INTERPRETATION, sema2().exportValidatedInterpretation);
    }

    @Override
    public boolean isImportSettingOK() {
        return Files.isDirectory(Path.of(getImportDirectory()));
    }

    @Override
    public boolean isExportSettingOK() {
        // Export needs both conditions: an existing folder and a charset name that this Java
        // runtime supports.
        return Files.isDirectory(Path.of(getExportDirectory())) && isCharsetSupported(getCharset());
    }

    /**
     * Charset.isSupported throws an IllegalArgumentException, or its subclass for illegal names,
     * when the name is null or malformed; catching it turns such a setting into false instead of
     * an error.
     */
    static boolean isCharsetSupported(String name) {
        try {
            return Charset.isSupported(name);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}

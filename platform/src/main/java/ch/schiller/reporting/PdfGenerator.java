/*
 * Writes a recording's PDF report by choosing one report format and handing it, with the report
 * data, to ReportBuilder. The configuration is the caller's, or else the supplier's, and the
 * report data also carries the options the license service reports as licensed. findFormat
 * resolves a format key from the configuration or from the default formats in the settings. It
 * accepts that format only if prints agrees, and otherwise takes the first registered format that
 * prints the recording.
 */
package ch.schiller.reporting;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Objects;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the PDF report of a recording with the report formats registered in the {@link ServiceLookup}:
 * the format the configuration names, otherwise the default format of the recording type in the settings,
 * otherwise the first registered format that prints the recording.
 */
public class PdfGenerator implements IPdfGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(PdfGenerator.class);

    /**
     * Called anew for each report and each lookup that has no configuration of its own.
     */
    private final Supplier<ReportConfig> defaultConfig;

    /** Prints with the report settings the supplier gives when a caller passes no configuration. */
    public PdfGenerator(Supplier<ReportConfig> defaultConfig) {
        this.defaultConfig = Objects.requireNonNull(defaultConfig);
    }

    public PdfGenerator() {
        // Without a supplier, each call builds a ReportConfig from a new GenericReportConfig.
        this(() -> new ReportConfig(new GenericReportConfig()));
    }

    /**
     * @return false when there is no data or no format prints it
     * @throws UncheckedIOException when the file cannot be written
     */
    @Override
    public boolean create(Path file, Recording recording, IReportDataModel data, ReportConfig config) {
        if (data == null) {
            return false;
        }
        ReportConfig reportConfig = config != null ? config : defaultConfig.get();
        // The data model's recording wins; the recording argument is used only when the model
        // holds none.
        Recording printed = data.getRecording() != null ? data.getRecording() : recording;
        // Licensed options are read again for each report, so a licence change applies to the next
        // report.
        ReportData reportData = new ReportData(data, reportConfig, licensedOptions());
        Optional<IReportFormat> format = findFormat(reportConfig, printed.getRecordingType(), data.getLeadConfiguration(),
                printed.getInterpretationAlgorithm(), reportData);
        // When no format prints the recording, a warning is logged and false is returned before
        // the builder is reached.
        if (format.isEmpty()) {
            LOG.warn("No report format prints the {} recording {}", printed.getRecordingType(), printed.getId());
            return false;
        }
        try {
            // The chosen format and the report data go to ReportBuilder, which writes the file;
            // its IOException becomes unchecked below.
            ReportBuilder.createReport(format.get()).data(reportData).pdf(file).store();
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("The PDF " + file + " could not be written", e);
        }
    }

    @Override
    public IReportFormat getReportFormat(ERecordingType recordingType, ELeadConfiguration leadConfiguration,
            EInterpretationAlgorithm interpretationAlgorithm) {
        // No report data is passed, so prints skips supportsReportData and the choice rests on
        // type, lead group and the default configuration; the result is null when no format
        // qualifies.
        return findFormat(defaultConfig.get(), recordingType, leadConfiguration, interpretationAlgorithm, null).orElse(null);
    }

    /** The registered formats that print the data: its type, lead group and content. */
    public List<IReportFormat> getReportFormats(IReportDataModel data) {
        ReportData reportData = new ReportData(data, defaultConfig.get(), licensedOptions());
        // Every registered format that prints the data, in lookup order, judged with the default
        // configuration and the licensed options.
        return ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> prints(f, data.getRecording().getRecordingType(), data.getLeadConfiguration(), reportData))
                .toList();
    }

    private Optional<IReportFormat> findFormat(ReportConfig config, ERecordingType type, ELeadConfiguration leadConfiguration,
            EInterpretationAlgorithm algorithm, ReportData data) {
        // Key precedence, for example with type T and algorithm A: the configuration's own key,
        // else the settings' default for "T.A", else the default for "T".
        String key = config.getReportFormatKey();
        if (key == null && algorithm != null) {
            key = config.getSettings().getDefaultFormats().get(type + "." + algorithm);
        }
        if (key == null) {
            // String.valueOf gives the text "null" for a null type instead of throwing.
            key = config.getSettings().getDefaultFormats().get(String.valueOf(type));
        }
        // Effectively final copy of the key, which the lambda below needs.
        String wanted = key;
        Optional<IReportFormat> named = ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> wanted != null && wanted.equals(f.getKey()) && prints(f, type, leadConfiguration, data)).findFirst();
        if (named.isPresent()) {
            return named;
        }
        // Fallback: the first registered format that prints the recording, so registration order
        // decides.
        return ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> prints(f, type, leadConfiguration, data)).findFirst();
    }

    private static boolean prints(IReportFormat format, ERecordingType type, ELeadConfiguration leadConfiguration, ReportData data) {
        // A null lead configuration skips the lead-group check, and null data skips the content
        // check, which getReportFormat relies on.
        return format.supportsRecordingType(type)
                && (leadConfiguration == null || format.supportsLeadGroup(leadConfiguration.getLeadGroup()))
                && (data == null || format.supportsReportData(data));
    }

    private static Set<EOption> licensedOptions() {
        Set<EOption> options = EnumSet.noneOf(EOption.class);
        // With no license service registered the set stays empty, as if no option were licensed.
        ServiceLookup.lookupOptional(ILicenseService.class).ifPresent(licence -> {
            for (EOption option : EOption.values()) {
                if (licence.hasOption(option)) {
                    options.add(option);
                }
            }
        });
        return options;
    }
}

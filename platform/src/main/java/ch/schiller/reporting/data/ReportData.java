/*
 * Bundles the report model, the report configuration and a copy of the licensed options for the
 * rendering components. The recording and lead configuration getters delegate to the model, and
 * option checks go against the copy taken at construction.
 */
package ch.schiller.reporting.data;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.license.model.EOption;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/** What a report is printed from: the recording's report model, the configuration and the licensed options. */
public final class ReportData {

    private final IReportDataModel recordingData;
    private final ReportConfig reportConfig;
    private final Set<EOption> options;

    public ReportData(IReportDataModel recordingData, ReportConfig reportConfig, Set<EOption> options) {
        this.recordingData = recordingData;
        this.reportConfig = reportConfig;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the empty
        // check. The copy means later changes to the caller's set are not seen. A null set throws
        // NullPointerException.
        this.options = options.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(options));
    }

    public IReportDataModel getRecordingData() {
        return recordingData;
    }

    public ReportConfig getReportConfig() {
        return reportConfig;
    }

    public Recording getRecording() {
        // Throws NullPointerException when the recording data is null.
        return recordingData.getRecording();
    }

    public ELeadConfiguration getLeadConfiguration() {
        return recordingData.getLeadConfiguration();
    }

    /** True when the option is licensed. */
    public boolean containsOptions(EOption option) {
        return options.contains(option);
    }
}

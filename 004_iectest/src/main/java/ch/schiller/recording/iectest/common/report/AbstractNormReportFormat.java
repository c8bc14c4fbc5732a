/*
 * Base for norm test report formats that accept every recording type and every lead group and
 * never request a cover page. Subclasses only need to pass their key to the parent report format.
 */
package ch.schiller.recording.iectest.common.report;

import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.AbstractReportFormat;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.data.ReportData;

public abstract class AbstractNormReportFormat extends AbstractReportFormat {
    public AbstractNormReportFormat(String key) {
        super(key);
    }
    
    @Override
    public boolean supportsRecordingType(ERecordingType recordingType) {
        return true;
    }
    
    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup) {
        return true;
    }
    
    @Override
    public boolean needsCoverPage(IGraphicsContext gfxContext, ReportData reportData) {
        return false;
    }
}

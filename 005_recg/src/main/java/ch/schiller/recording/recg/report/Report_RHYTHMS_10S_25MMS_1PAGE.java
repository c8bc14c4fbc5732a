/*
 * Produces one landscape page of 10-second rhythm strips at 25 mm/s in a single column, for lead
 * groups 09, 12, 15 and 16. attach asks LeadSetLayouts for a one-column layout from the report
 * data's lead configuration and the report config's lead order, then passes column 0's signals to
 * createPage. createPage wraps them in RhythmOneColumn with a scale built from the configurable
 * rhythm amplitude. The general fragments, measurement header and grid come before it and the
 * watermark after.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm10s.RhythmOneColumn;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_RHYTHMS_10S_25MMS_1PAGE extends AbstractRecgReportFormat {

    public final static String KEY = "RHYTHMS_10S_25MMS_1PAGE";

    // params
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_5MMV);

    /**
     * Registers the single rhythm amplitude parameter, whose default here is AMPL_5MMV, lower than
     * the AMPL_10MMV default of the two-page variant.
     */
    public Report_RHYTHMS_10S_25MMS_1PAGE() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        registerParameter(RHYTHM_AMPLITUDE);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_RHYTHMS_10S_25MMS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        // With a column count of 1, index 0 is the only column, so one getSignalsForColumn call is
        // needed. The lead configuration comes from reportData directly, whereas the two-page
        // format reads it from the recording data.
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 1);
        reportContext.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(0)));
    }

    private ReportPage createPage(ReportData reportData, List<ISignal> signals) {

        IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();
        ReportConfig config = reportData.getReportConfig();
        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(config, recgData.getLatestMeasurementSet()));
        fragments.add(new GridLayer(config));
        fragments.add(new RhythmOneColumn(config, getRhythmWaveScale(config), signals));
        fragments.add(new WatermarkLayer(config));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        // Paper speed is fixed at 25 mm/s. Only the amplitude comes from the report config, and it
        // is AMPL_5MMV unless configured otherwise.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }

}

/*
 * Produces two landscape pages of 10-second rhythm strips at 25 mm/s, splitting the leads of
 * groups 09, 12, 15 or 16 across a two-column layout. attach builds the layout from the recording
 * data's lead configuration and the report config's lead order, then calls createPage once per
 * column so each page shows one column's signals. Every page repeats the general fragments,
 * measurement header and grid, and ends with a watermark. Each page uses RhythmOneColumn with a
 * rhythm scale whose amplitude defaults to AMPL_10MMV.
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

public class Report_RHYTHMS_10S_25MMS_2PAGE extends AbstractRecgReportFormat {

    public final static String KEY = "RHYTHMS_10S_25MMS_2PAGE";

    // params
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

    public Report_RHYTHMS_10S_25MMS_2PAGE() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
        // Only one parameter is registered, so both pages read the same rhythm amplitude and share
        // one scale.
        registerParameter(RHYTHM_AMPLITUDE);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_RHYTHMS_10S_25MMS_2PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData.getReportConfig().getLeadOrder(), 2);
        // Pages are added in column order, column 0 before column 1; swapping these calls would
        // swap the page order.
        reportContext.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(0)));
        reportContext.addPage(createPage(reportData, leadSetLayout.getSignalsForColumn(1)));
    }

    /**
     * Called twice by attach with the same reportData. Each call builds a new fragment list and
     * new components, so no component instance is shared between the two pages.
     */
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
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }

}

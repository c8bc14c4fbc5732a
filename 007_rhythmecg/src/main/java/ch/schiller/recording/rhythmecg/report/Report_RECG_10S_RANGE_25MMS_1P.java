/*
 * Builds a one-page landscape rhythm report anchored at the manual event. attach reads the MANUAL
 * event's timestamp from the recording's event list and adds one page. On that page an EventBody
 * draws the leads of a one-column layout from that timestamp at SPEED_25MMS, scaled by the
 * configured amplitude parameter, whose default is AMPL_10MMV. The format accepts lead groups 09,
 * 12, 15 and 16.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IAmplitudeScale;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm.EventBody;
import ch.schiller.reporting.component.rhythm.IEventListReportModel;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_RECG_10S_RANGE_25MMS_1P extends AbstractRhythmReportFormat
{
    public final static String KEY = "RECG_10S_RANGE_25MMS_1P";

    /**
     * The descriptor is created once per class under the key-derived name. It is registered in the
     * constructor so getRhythmScale can read its configured value.
     */
    private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);


    public Report_RECG_10S_RANGE_25MMS_1P()
    {
        super(KEY);

        // These are the lead groups for which this format declares support.
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName(Locale locale)
    {
        // The report key doubles as the translation key for the display name.
        return I18N.translate(Report_RECG_10S_RANGE_25MMS_1P.class, getKey(), locale);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(final IReportContext context, final ReportData reportData)
    {
        IEventList eventlist = ((IEventListReportModel) reportData.getRecordingData()).getEventList();
        // The timestamp of the single MANUAL event becomes the start of the drawn signal.
        int starttime = eventlist.getSingleEvent(EEventType.MANUAL).getTimestamp();

        // rhythm with manual view
        context.addPage(createPage(reportData, starttime));
    }


    private ReportPage createPage(final ReportData reportData, final int starttime)
    {
        // With a column count of 1, the layout's column 0 is the only column handed to EventBody.
        LeadSetLayout leadSetLayout = LeadSetLayouts.layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), reportData.
            getReportConfig().getLeadOrder(), 1);
        ReportConfig config = reportData.getReportConfig();
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        // The grid and the watermark use the same 270 by 175 area.
        fragments.add(new GridLayer(config, 270, 175));
        // An offset of 0 makes the body start exactly at the manual event's timestamp.
        fragments.add(new EventBody(config, getRhythmScale(config), leadSetLayout.getSignalsForColumn(0), starttime, 0));
        fragments.add(new WatermarkLayer(config, 270, 175));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }


    private WaveScale getRhythmScale(ReportConfig config)
    {
        // Only the amplitude comes from the configuration. The speed is fixed at SPEED_25MMS.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, (IAmplitudeScale) config.getParamValue(RHYTHM_AMPLITUDE));
    }
}

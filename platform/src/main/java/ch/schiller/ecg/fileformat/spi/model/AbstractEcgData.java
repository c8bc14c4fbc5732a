/*
 * Adds two ECG settings to the recording data; setLeadConfig maps null to UNDEFINED, and
 * getDisplayedPowerlineFilter maps a stored null to OFF.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;


/** The data of a recording with ECG: the lead configuration and the powerline filter the ECG was shown with. */
public abstract class AbstractEcgData extends RecordingData {
    private static final long serialVersionUID = 1L;

    private ELeadConfiguration leadConfig = ELeadConfiguration.UNDEFINED;
    private EPowerlineFilter displayedPowerlineFilter;

    public ELeadConfiguration getLeadConfig() {
        return leadConfig;
    }

    public void setLeadConfig(ELeadConfiguration leadConfig) {
        // So a lead configuration set through here is never null.
        this.leadConfig = leadConfig == null ? ELeadConfiguration.UNDEFINED : leadConfig;
    }

    /** The powerline filter the ECG was shown with (OFF if none was chosen, also in files written without one). */
    public EPowerlineFilter getDisplayedPowerlineFilter() {
        return displayedPowerlineFilter == null ? EPowerlineFilter.OFF : displayedPowerlineFilter;
    }

    public void setDisplayedPowerlineFilter(EPowerlineFilter displayedPowerlineFilter) {
        // Stored as given, null included; the getter supplies OFF, so a null set here reads back
        // as OFF.
        this.displayedPowerlineFilter = displayedPowerlineFilter;
    }
}

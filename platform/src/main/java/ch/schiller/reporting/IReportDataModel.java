/*
 * Source data of a report: the recording, its lead configuration, and whether it comes from
 * simulation mode.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.Recording;

/** The data a report is printed from: the recording and what was measured in it. */
public interface IReportDataModel {

    Recording getRecording();

    ELeadConfiguration getLeadConfiguration();

    boolean isSimulationMode();
}

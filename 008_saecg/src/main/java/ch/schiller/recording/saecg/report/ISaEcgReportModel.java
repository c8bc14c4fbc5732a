/*
 * Read-only view of the signal averaged ECG data a report needs: averaged and filtered sample
 * lists, master lead, polarity and measurement set, on top of the general report data model.
 */
package ch.schiller.recording.saecg.report;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.reporting.IReportDataModel;

/**
 * Provides access to all relevant signal averaged ECG related data.
 *
 */
public interface ISaEcgReportModel extends IReportDataModel {

   IImmutableSampleList2D getAverageSampleList();

   IImmutableSampleList2D getFilteredSampleList();

   ESaMasterlead getMasterlead();

   ESaPolarity getPolarity();

   IMeasurementSet getMeasurementSet();
}

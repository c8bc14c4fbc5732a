/*
 * Extends the report data model with one getter for the recording's event list.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.reporting.IReportDataModel;

/** A report model with the events of the recording. */
public interface IEventListReportModel extends IReportDataModel {

    IEventList getEventList();
}

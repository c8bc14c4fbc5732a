/*
 * JavaFX Task that exports one recording to GDT when run. Any exception from the export ends the
 * task in the failed state.
 */
package ch.schiller.recording.gdt.export;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;

import javafx.concurrent.Task;

import javax.annotation.Nullable;

public class GDTExportTask extends Task<Void> {

  private final IReportDataModel data;
  private final Recording recording;
  private final ReportConfig reportConfig;

  public GDTExportTask(Recording recording, @Nullable IReportDataModel data,
      ReportConfig reportConfig) {
    this.data = data;
    this.recording = recording;
    this.reportConfig = reportConfig;
  }

  @Override
  protected Void call() throws Exception {
    // A new facade per run means the config ids are read when the task executes, not when it is
    // created.
    final GDTExportFacade gdtFacade = new GDTExportFacade(
        ServiceLookup.lookup(IGDTConfigProvider.class));
    gdtFacade.exportRecording(recording, data, reportConfig);
    return null;
  }
}

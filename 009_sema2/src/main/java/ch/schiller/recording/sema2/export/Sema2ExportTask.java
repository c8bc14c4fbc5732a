/*
 * Runs a SEMA2 export as a JavaFX Task, passing the recording, data model and report config to
 * Sema2ExportFacade when executed.
 */
package ch.schiller.recording.sema2.export;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.sema2.ISema2ConfigProvider;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;

import javafx.concurrent.Task;

import javax.annotation.Nullable;

public class Sema2ExportTask extends Task<Void> {

	private final IReportDataModel data;
	private final Recording recording;
	private final ReportConfig reportConfig;

	/**
	 * data may be null.
	 */
	public Sema2ExportTask(Recording recording, @Nullable IReportDataModel data, ReportConfig reportConfig) {
		super();
		this.data = data;
		this.recording = recording;
		this.reportConfig = reportConfig;
	}

	@Override
	protected Void call() throws Exception {
		// The config provider is looked up only when the task runs, and any exception from the
		// export fails the task.
		Sema2ExportFacade sema2Facade = new Sema2ExportFacade(ServiceLookup.lookup(ISema2ConfigProvider.class));
		sema2Facade.exportRecording(recording, data, reportConfig);
		return null;
	}
}

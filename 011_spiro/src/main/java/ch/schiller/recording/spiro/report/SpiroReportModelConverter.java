/*
 * Turns the UI spirometry model into the report model. It loads the recording through the
 * inherited loadRecording and copies the current values of the events, reference and lower-limit
 * properties. For each of the six steps, it pairs that step's samples with its measurements. The
 * results go to the SpiroReportModel constructor, which wraps the steps as Optionals.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.AbstractReportModelConverter;
import ch.schiller.recording.spiro.ISpirometryModel;

public final class SpiroReportModelConverter extends AbstractReportModelConverter<ISpirometryModel, ISpiroReportModel>
{

	@Override
	public ISpiroReportModel convert(ISpirometryModel uiModel)
	{
		Recording recording = loadRecording(uiModel);
		IEventList eventList = uiModel.eventsProperty().get();
		IImmutableMeasurementSet referenceMeasurements = uiModel.referenceMeasurementsProperty().get();
		IImmutableMeasurementSet lowerLimitMeasurements = uiModel.lowerLimitMeasurementsProperty().get();
		// A step is built only when its measurement list is non-empty; samples without
		// measurements are dropped, and the null becomes an empty Optional in the report model.
		// The five lines that follow apply the same rule to the other steps.
		SpirometryData.SpirometryStep preFvc = uiModel.getPreFvcMeasurements().isEmpty() ? null : new SpirometryData.SpirometryStep(uiModel.getPreFvcSamples(), uiModel.getPreFvcMeasurements());
		SpirometryData.SpirometryStep postFvc = uiModel.getPostFvcMeasurements().isEmpty() ? null : new SpirometryData.SpirometryStep(uiModel.getPostFvcSamples(), uiModel.getPostFvcMeasurements());
		SpirometryData.SpirometryStep preSvc = uiModel.getPreSvcMeasurements().isEmpty() ? null : new SpirometryData.SpirometryStep(uiModel.getPreSvcSamples(), uiModel.getPreSvcMeasurements());
		SpirometryData.SpirometryStep postSvc = uiModel.getPostSvcMeasurements().isEmpty() ? null : new SpirometryData.SpirometryStep(uiModel.getPostSvcSamples(), uiModel.getPostSvcMeasurements());
		SpirometryData.SpirometryStep preMvv = uiModel.getPreMvvMeasurements().isEmpty() ? null : new SpirometryData.SpirometryStep(uiModel.getPreMvvSamples(), uiModel.getPreMvvMeasurements());
		SpirometryData.SpirometryStep postMvv = uiModel.getPostMvvMeasurements().isEmpty() ? null : new SpirometryData.SpirometryStep(uiModel.getPostMvvSamples(), uiModel.getPostMvvMeasurements());
		return new SpiroReportModel(recording, eventList, referenceMeasurements, lowerLimitMeasurements,
				preFvc, postFvc, preSvc, postSvc, preMvv, postMvv);
	}

}

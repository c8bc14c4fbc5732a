/*
 * Turns the display-side resting ECG model into the immutable report model by reading the
 * recording, lead configuration, averages, measurements and rhythm data from its properties. When
 * the displayed rhythms are already filtered, those samples are used as they are. Otherwise the
 * raw rhythms are wrapped in a LazyFilteredSampleList2D that applies the current powerline and
 * display filter settings.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.filter.combined.LazyFilteredSampleList2D;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.AbstractReportModelConverter;
import ch.schiller.recording.recg.ui.IRestingEcgModel;

/**
 * Converter implementation for transforming a {@link IRestingEcgModel} in {@link IRestingEcgReportModel}.
 */
public final class RestingEcgReportModelConverter extends
		AbstractReportModelConverter<IRestingEcgModel, IRestingEcgReportModel> {

	@Override
	public IRestingEcgReportModel convert(IRestingEcgModel uiModel) {
		// The recording is loaded once, and that same object is passed both to the lazy filter and
		// to the report model.
		Recording recording = loadRecording(uiModel);
		ELeadConfiguration leadConfig = (ELeadConfiguration) uiModel.leadconfigProperty().get();
		IImmutableSampleList2D averages = (IImmutableSampleList2D) uiModel.averageSampleDataProperty().get();
		IImmutableMeasurementSet measurements = (IImmutableMeasurementSet) uiModel.measurementsProperty().get();
		IImmutableSampleList2D rhythms;
		// The binding decides whether filtered rhythm data already exists; if it is false, the
		// filtered property is not read at all.
		if (uiModel.rhythmSampleDataFilteredBinding().get()) {
			rhythms = (IImmutableSampleList2D) uiModel.filteredRhythmSampleDataProperty().get();
		}
		else {
			// filter the raw rhythms on demand with the current display settings
			rhythms = new LazyFilteredSampleList2D((IImmutableSampleList2D) uiModel.rhythmSampleDataProperty().get(),
					recording,
					(EPowerlineFilter) uiModel.powerlineFilterProperty().get(),
					(EApplicableFilter) uiModel.displayFilterProperty().get());
		}
		// Each argument is placed into the model exactly as obtained above, in the order
		// recording, leads, rhythms, averages, measurements.
		return new RestingEcgReportModel(recording, leadConfig, rhythms, averages, measurements);
	}

}

package ch.schiller.recording.sema2.export;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.sema2.ISema2ConfigProvider;
import ch.schiller.recording.sema2.ISema2MeasurementProvider;
import ch.schiller.recording.sema2.message.Sema2RecordingMessage;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.ReportConfig;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The Sema2ExportFacade is responsible for exporting a {@link Recording} with its {@link IReportDataModel} and a {@link ReportConfig} into a Sema2 file. Paths, charset and format options are taken from
 * {@link ISema2ConfigProvider}.<br> The measurements written depend on the {@link ERecordingType} of the recording.
 */
@ParametersAreNonnullByDefault
public final class Sema2ExportFacade {

	private final ISema2ConfigProvider configProvider;

	public Sema2ExportFacade(ISema2ConfigProvider configProvider) {
		super();
		this.configProvider = configProvider;
	}

	/**
	 * Exports a {@link Recording} with its {@link IReportDataModel} and its {@link ReportConfig} into a Sema2 file and, if configured, attaches a PDF.
	 * <p>
	 * The measurements are filled by the first {@link ISema2MeasurementProvider} that supports the {@link ERecordingType} of the recording.
	 *
	 * @param recording        the data which will be exported
	 * @param data the data model which will be exported
	 * @param reportConfig     the report config used to generate the PDF
	 */
	public void exportRecording(final Recording recording, final IReportDataModel data, final ReportConfig reportConfig) {
		// A random UUID names both the export file and the PDF, so repeated exports do not
		// overwrite each other and the pair shares one base name.
		final String fileNameBase = UUID.randomUUID().toString();
		final Path exportFile = Paths.get(configProvider.getExportDirectory()).resolve(fileNameBase + "." + "exp");
		// The format options must hold a Boolean under this key; it is cast and unboxed directly.
		final boolean onlyValidatedInterpretation = (Boolean) configProvider.getFormatOptions().get("exportValidatedInterpretation");
		final Sema2RecordingMessage recordingMessage = new Sema2RecordingMessage(recording, onlyValidatedInterpretation);

		addMeasurementsBasedOnRecordingType(recording.getRecordingType(), data, recordingMessage);

		// The PDF path is set on the message only if a generator is registered and create reports
		// success; otherwise the export is written without a PDF reference.
		if (configProvider.attachPdf()) {

			final String pdfFileName = fileNameBase + ".pdf";
			final Path pdfFilePath = Paths.get(configProvider.getExportDirectory()).resolve(pdfFileName);
			final Optional<IPdfGenerator> artifactGenerator = ServiceLookup.lookupOptional(IPdfGenerator.class);

			artifactGenerator.ifPresent(generator -> {
				if (generator.create(pdfFilePath, recording, data, reportConfig)) {
					recordingMessage.setPdfFilePath(pdfFilePath);
					recordingMessage.setUseAbsolutePath(configProvider.useAbsolutePdfPath());
				}

			});
		}

		// Stored last so the message already holds the measurements and any PDF path.
		recordingMessage.store(exportFile, Charset.forName(configProvider.getCharset()), configProvider.getFormatOptions());
	}

	private void addMeasurementsBasedOnRecordingType(final ERecordingType type, final IReportDataModel recordingData, final Sema2RecordingMessage recordingMessage) {
		// Only the first provider in lookup order whose types include the recording type is used;
		// if none matches, no measurements or blood pressure values are set.
		Collection<? extends ISema2MeasurementProvider<IReportDataModel>> providers = ServiceLookup.lookupAll(ISema2MeasurementProvider.class);

		for (ISema2MeasurementProvider<IReportDataModel> provider : providers) {
			if (provider.getRecordingTypes().contains(type)) {
				recordingMessage.setRecordingMeasurements(provider.getRecordingMeasurements(recordingData));
				recordingMessage.setSystolicBP(provider.getSystolicBP(recordingData));
				recordingMessage.setDiastolicBP(provider.getDiastolicBP(recordingData));
				break;
			}
		}
	}
}

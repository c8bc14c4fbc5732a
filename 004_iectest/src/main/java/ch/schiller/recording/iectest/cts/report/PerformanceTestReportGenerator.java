package ch.schiller.recording.iectest.cts.report;

import ch.schiller.recording.iectest.common.report.AbstractReportGenerator;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSWaveFormTest;
import ch.schiller.reporting.resource.ReportResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

public final class PerformanceTestReportGenerator
				extends AbstractReportGenerator {

	/**
	 * Generates a PerformanceTest report to the given target path and using raw
	 * score and statistic data from given data.
	 *
	 * @param data Raw data and statistic results to use
	 * @param targetPath Target path to write output
	 * @throws IOException Any error
	 */
	public void generateReport(final ReportCTSWaveFormTest data, final Path targetPath) throws IOException {
		final List<AbstractReportPage> pages = new ArrayList<>();
		pages.add(new PerformanceTestReportPage(data));

		// The target file is created or truncated when the stream opens, so a failure while
		// filling leaves a partial or empty file behind.
		try (final PDDocument doc = new PDDocument()) {
			try (final OutputStream outStream = Files.newOutputStream(targetPath)) {
				final ReportResource reportResource = new ReportResource(doc, true);
				fillDocument(doc, reportResource, pages);
				addXMPMetaData(doc, "Performance Test Report");
				// Metadata and the colour profile are added before saving so they are part of the
				// written file.
				addColorProfile(doc);
				doc.save(outStream);
			}
		}
	}
}

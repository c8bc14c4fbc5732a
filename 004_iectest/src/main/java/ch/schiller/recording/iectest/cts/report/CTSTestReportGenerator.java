/*
 * Builds the CTS test report as a PDF. It first collects the pages in a fixed order: one interval
 * page, then one amplitude page per statistics table, then one detail page per norm test. It then
 * fills a new PDDocument with them, adds XMP metadata and a colour profile, and saves the result
 * to targetPath. try-with-resources closes both the document and the stream, even when a step
 * throws. Files.newOutputStream with no options creates the file or truncates an existing one.
 */
package ch.schiller.recording.iectest.cts.report;

import ch.schiller.recording.iectest.common.report.AbstractReportGenerator;
import ch.schiller.recording.iectest.common.report.AbstractReportPage;
import ch.schiller.recording.iectest.cts.report.model.ReportAnalogCTSTest;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSRecording;
import ch.schiller.recording.iectest.cts.report.model.ReportCTSStatisticsTable;
import ch.schiller.reporting.resource.ReportResource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * CTS test report generator
 * 
 */
public final class CTSTestReportGenerator extends AbstractReportGenerator {
	
	/**
	 * Generate report
	 * 
	 * @param data Data
	 * @param targetPath Target path
	 * @throws IOException In case of an IO error
	 */
	public void generateReport(ReportAnalogCTSTest data, Path targetPath) throws IOException {
		// Build Report Pages
		List<AbstractReportPage> pages = new ArrayList<>();
		pages.add(new CTSIntervalMeasurementsPage(data));
		// Only the amplitude page built from the first statistics table receives true; all later
		// ones receive false.
		boolean firstAmplPage = true;
		for (ReportCTSStatisticsTable statisticsTable : data.getStatisticsTables()) {
			pages.add(new CTSAmplitudeMeasurementsPage(data, statisticsTable, firstAmplPage));		
			firstAmplPage = false;
		}
		for(ReportCTSRecording testResult : data.getNormTests()) {
			pages.add(new CTSTestFullDisclosureReportPage(data, testResult));
		}

		// Create PDF
		try (PDDocument document = new PDDocument();
				OutputStream outputStream = Files.newOutputStream(targetPath)) {
			final ReportResource resources = new ReportResource(document, true);

			// Create PDF pages
			fillDocument(document, resources, pages);

			// Create metadata
			addXMPMetaData(document, "CTS Test Report");
			addColorProfile(document);

			// Save document
			document.save(outputStream);
		}
	}
}

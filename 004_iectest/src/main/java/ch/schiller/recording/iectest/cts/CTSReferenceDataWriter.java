/*
 * Builds an XML reference file from a CTSTestResults object and writes it to disk. writeRefData
 * creates an empty DOM document and then descends through the helpers, from results to waveform to
 * measurement to signal. The result is a "ctsnormdata" root with one "test" element per waveform.
 * Each "test" holds one "measurement" element per lead-specific measurement type, followed by a
 * "globals" element. Each leaf is a "signal" element with "value" and "deviance" children, and the
 * tree is serialized with two-space indentation.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CTSReferenceDataWriter {

	/**
	 * Opening the stream sits inside the try, so a failure to create the file, a DOM or transform
	 * failure, or an error on close all reach the catch. Each one is rethrown as an IOException
	 * that keeps the original cause. An existing file is overwritten.
	 */
	public void writeRefData(CTSTestResults testData, Path outputFile) throws IOException {
		try (OutputStream outputStream = Files.newOutputStream(outputFile)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document root = db.newDocument();
			
			// The tree must be complete before the transformer serializes it.
			appendToDocument(root, testData);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This is an Apache-specific output property that sets the indent width. INDENT alone
			// does not set the number of spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			
			DOMSource source = new DOMSource(root);
			StreamResult result = new StreamResult(outputStream);
			transformer.transform(source, result);
		} catch (Exception ex) {
			throw new IOException("Error while writing cts norm data", ex);
		}
	}
	
	/**
	 * Tests follow the declaration order of ECTSNormData. Every constant must have a result in
	 * normTest, because a missing one arrives as null and fails when its waveform type is read.
	 */
	private void appendToDocument(Document ctsNormDocument, CTSTestResults normTest) {
		Element docElement = ctsNormDocument.createElement("ctsnormdata");
		ctsNormDocument.appendChild(docElement);
		for(ECTSNormData type:ECTSNormData.values()) {
			docElement.appendChild(createNormTestElement(normTest.getDataForWaveForm(type), ctsNormDocument));
		}
	}
	
	/**
	 * One "measurement" element is written for each of the nine lead-specific types, in enum order
	 * from P_Amplitude to T_Amplitude. The "globals" element is always appended last.
	 */
	private Element createNormTestElement(CTSRecordingResult test, Document document) {
		Element testElement = document.createElement("test");
		testElement.setAttribute("data", test.getWaveFormType().name());
		
		for(ECTSMeasurement measType:ECTSMeasurement.leadSpecificTypes()) {
			testElement.appendChild(createMeasurementElement(test.getNormLeadMeasurementMap(measType), document));
		}
		testElement.appendChild(createGlobalMeasurementElement(test.getNormGlobalMeasurementSet(), document));
		return testElement;
	}
	
	private Element createMeasurementElement(NormTestMeasurementSet leadMeasurements, Document document) {
		Element leadMeasurementElement = document.createElement("measurement");
		leadMeasurementElement.setAttribute("id", leadMeasurements.getMeasurementType().name());
		// The signals are copied into a new list and sorted by ascending id, so the set's
		// iteration order does not decide the element order in the file.
		List<ISignal> sortedSignals = new ArrayList<>(leadMeasurements.getSignals());
		sortedSignals.sort((s1,s2) -> Integer.compare(s1.getId(), s2.getId()));
		
		for(ISignal signal:sortedSignals) {
			leadMeasurementElement.appendChild(
					createValueAndDevicanceElement(signal, leadMeasurements.getNormMeasurement(signal), document)
			);
		}
		return leadMeasurementElement;
	}
	
	/**
	 * For example, a QT entry becomes a signal element whose id is the signal name, with the norm
	 * value in "value" and the norm deviance in "deviance". Both are rendered with String.valueOf.
	 */
	private Element createValueAndDevicanceElement(ISignal signal, NormTestMeasurement measurement, Document document) {
		Element signalElement = document.createElement("signal");
		signalElement.setAttribute("id", signal.getName());

		Element valueElement = document.createElement("value");
		signalElement.appendChild(valueElement);
		valueElement.setTextContent(String.valueOf(measurement.getNormValue()));
		
		Element devianceElement = document.createElement("deviance");
		signalElement.appendChild(devianceElement);
		devianceElement.setTextContent(String.valueOf(measurement.getNormDeviance()));
		
		return signalElement;
	}
	
	/**
	 * Only these four globals are written, in the fixed order QT, P_DUR, PQ, QRS. Any other entry
	 * in the set is ignored.
	 */
	private Element createGlobalMeasurementElement(NormTestMeasurementSet globalMeasurements, Document document) {
		Element globalElement = document.createElement("globals");
		
		globalElement.appendChild(
				createValueAndDevicanceElement(
						ECalculatedSignal.QT, 
						globalMeasurements.getNormMeasurement(ECalculatedSignal.QT), 
						document
				)
		);
		
		globalElement.appendChild(
				createValueAndDevicanceElement(
						ECalculatedSignal.P_DUR, 
						globalMeasurements.getNormMeasurement(ECalculatedSignal.P_DUR), 
						document
				)
		);

		globalElement.appendChild(
				createValueAndDevicanceElement(
						ECalculatedSignal.PQ, 
						globalMeasurements.getNormMeasurement(ECalculatedSignal.PQ), 
						document
				)
		);

		globalElement.appendChild(
				createValueAndDevicanceElement(
						ECalculatedSignal.QRS, 
						globalMeasurements.getNormMeasurement(ECalculatedSignal.QRS), 
						document
				)
		);

		return globalElement;
	}
	
}

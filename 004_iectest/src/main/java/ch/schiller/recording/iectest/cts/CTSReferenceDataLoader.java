/*
 * Reads the CTS reference XML resource for an amplifier type and builds a CTSTestResults from it.
 * loadRefData opens and parses the resource, then parseDocument walks each test element in
 * document order. parseNormTest builds one CTSRecordingResult per test from its measurement
 * elements, handled by parseMeasurementList, and its globals elements, handled by
 * parseGlobalMeasurementSet. Both read every signal element through parseValueAndDevicance, which
 * extracts the reference value and the allowed deviance.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.SignalFactory;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The norm data loader class parses the xml data of the cts_normdata.xml ckd.
 *
 */
public final class CTSReferenceDataLoader {

	/**
	 * Loads and parses the norm data file for the given amplifier type.
	 *
	 * @throws IOException If any error occurred.
	 */
	public CTSTestResults loadRefData(final EAmplifierType type) throws IOException {

		// The file name is relative, so Class.getResourceAsStream resolves it against this class's
		// package. A missing resource yields a null stream, which try-with-resources accepts; the
		// parse call then fails and ends in the IOException below.
		try (final InputStream inputStream = getClass().getResourceAsStream(CTSReferenceDataFileConstants.getNormDataFile(type));) {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns on the JAXP secure processing feature, so the parser applies its processing
			// limits.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

			final DocumentBuilder db = dbf.newDocumentBuilder();

			final Document document = db.parse(inputStream);
			return new CTSTestResults(parseDocument(type, document));

		} catch (final Exception ex) {
			// Any failure, such as an unknown enum name, a missing value or deviance element, or
			// unparsable number text, is wrapped into this single IOException.
			throw new IOException("Error while parsing cts norm data", ex);
		}
	}

	private List<CTSRecordingResult> parseDocument(final EAmplifierType amplifierType, final Document ctsNormDocument) {
		final List<CTSRecordingResult> normTestList = new ArrayList<>();
		final Element docElement = ctsNormDocument.getDocumentElement();

		// getElementsByTagName finds test elements at any depth below the root, in document order,
		// so the returned list follows the file order.
		final NodeList testList = docElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_TEST);
		for (int testIdx = 0; testIdx < testList.getLength(); testIdx++) {
			final org.w3c.dom.Element testElement = (org.w3c.dom.Element) testList.item(testIdx);
			normTestList.add(parseNormTest(amplifierType, testElement));
		}

		return normTestList;
	}

	private CTSRecordingResult parseNormTest(final EAmplifierType amplifierType, final org.w3c.dom.Element testElement) {
		final String testDataType = testElement.getAttribute(CTSReferenceDataFileConstants.ATTR_DATA);
		// The data attribute must exactly match an ECTSNormData constant name, otherwise valueOf
		// throws IllegalArgumentException.
		final ECTSNormData type = ECTSNormData.valueOf(testDataType);
		final Set<NormTestMeasurementSet> leadMeasurements = new HashSet<>();
		final Set<NormTestMeasurement> globalMeasurements = new HashSet<>();

		// Every measurement element nested anywhere under this test becomes one lead measurement
		// set.
		final NodeList measurementList = testElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_MEASUREMENT);
		for (int measIdx = 0; measIdx < measurementList.getLength(); measIdx++) {
			final org.w3c.dom.Element measurementElement = (org.w3c.dom.Element) measurementList.item(measIdx);
			final NormTestMeasurementSet measSet = parseMeasurementList(measurementElement);

			leadMeasurements.add(measSet);
		}

		final NodeList globalsList = testElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_GLOBALS);
		// All globals elements of a test are merged into one set of global measurements.
		for (int globalIdx = 0; globalIdx < globalsList.getLength(); globalIdx++) {
			final org.w3c.dom.Element globalsElement = (org.w3c.dom.Element) globalsList.item(globalIdx);

			globalMeasurements.addAll(parseGlobalMeasurementSet(globalsElement));
		}

		return new CTSRecordingResult(type, globalMeasurements, leadMeasurements, amplifierType);
	}

	private NormTestMeasurementSet parseMeasurementList(final org.w3c.dom.Element xmlElement) {
		final String measTypeString = xmlElement.getAttribute(CTSReferenceDataFileConstants.ATTR_ID);
		// The id attribute must exactly match an ECTSMeasurement constant name.
		final ECTSMeasurement measurementType = ECTSMeasurement.valueOf(measTypeString);

		final Set<NormTestMeasurement> measurements = new HashSet<>();

		final NodeList signalList = xmlElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_SIGNAL);
		for (int signalIdx = 0; signalIdx < signalList.getLength(); signalIdx++) {
			final org.w3c.dom.Element signalElement = (org.w3c.dom.Element) signalList.item(signalIdx);

			final String signalId = signalElement.getAttribute(CTSReferenceDataFileConstants.ATTR_ID);
			final ISignal signal = SignalFactory.getInstance().lookupSignal(signalId);

			measurements.add(parseValueAndDevicance(signal, signalElement));
		}

		return new NormTestMeasurementSet(measurementType, measurements);
	}

	private NormTestMeasurement parseValueAndDevicance(final ISignal signal, final org.w3c.dom.Element xmlElement) {
		// Only the first value and deviance element below the signal are read; if either is
		// absent, item(0) returns null and the following getTextContent call throws.
		final org.w3c.dom.Element valueElement = (org.w3c.dom.Element) xmlElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_VALUE).item(0);
		final org.w3c.dom.Element devianceElement = (org.w3c.dom.Element) xmlElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_DEVIANCE).item(0);

		final double value = Double.parseDouble(valueElement.getTextContent());
		final double deviance = Double.parseDouble(devianceElement.getTextContent());

		return new NormTestMeasurement(signal, value, deviance);
	}

	private Set<NormTestMeasurement> parseGlobalMeasurementSet(final org.w3c.dom.Element xmlElement) {
		final Set<NormTestMeasurement> globalMeasurements = new HashSet<>();

		final NodeList signalList = xmlElement.getElementsByTagName(CTSReferenceDataFileConstants.ELEM_SIGNAL);
		for (int signalIdx = 0; signalIdx < signalList.getLength(); signalIdx++) {
			final org.w3c.dom.Element signalElement = (org.w3c.dom.Element) signalList.item(signalIdx);

			final String signalId = signalElement.getAttribute(CTSReferenceDataFileConstants.ATTR_ID);
			final ISignal signal = SignalFactory.getInstance().lookupSignal(signalId);

			globalMeasurements.add(parseValueAndDevicance(signal, signalElement));
		}

		return globalMeasurements;
	}
}

/*
 * Builds CSE reference results from an XML resource bundled beside this class. loadRefData parses
 * the document with secure processing turned on. parseDocument then turns each test element into a
 * NormRecordingResult. parseNormTest maps the test's data attribute to an ECSEDataset constant and
 * collects the global measurements. Each signal element becomes a NormTestMeasurement whose value
 * comes from its first value child and whose deviance is 0. Every call re-reads and re-parses the
 * file, and no state is kept between calls.
 */
package ch.schiller.recording.iectest.cse;

import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.ATTR_DATA;
import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.ATTR_ID;
import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.CSE_MA1_NORMDATA_FILE;
import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.ELEM_GLOBALS;
import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.ELEM_SIGNAL;
import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.ELEM_TEST;
import static ch.schiller.recording.iectest.cse.CSEReferenceDataFileConstants.ELEM_VALUE;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.SignalFactory;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestMeasurement;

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

public final class CSEReferenceDataLoader {

    public CSETestResults loadRefData() throws IOException {
        // Class.getResourceAsStream with a name that has no leading slash resolves it relative to
        // this class's package.
        try(final InputStream inputStream = getClass().getResourceAsStream(CSE_MA1_NORMDATA_FILE)) {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document document = db.parse(inputStream);
            return new CSETestResults(parseDocument(document));
        } catch(final Exception ex) {
            throw new IOException("Error while parsing cts norm data", ex);
        }
    }

    private List<NormRecordingResult<ECSEDataset>> parseDocument(final Document ctsNormDocument) {
        final List<NormRecordingResult<ECSEDataset>> normTestList = new ArrayList<>();
        final Element docElement = ctsNormDocument.getDocumentElement();
        // getElementsByTagName matches test elements at any depth below the root, not only its
        // direct children.
        final NodeList testList = docElement.getElementsByTagName(ELEM_TEST);
        for(int testIdx = 0; testIdx < testList.getLength(); testIdx++) {
            final Element testElement = (Element) testList.item(testIdx);
            normTestList.add(parseNormTest(testElement));
        }
        return normTestList;
    }

    private NormRecordingResult<ECSEDataset> parseNormTest(final Element testElement) {
        final String testDataType = testElement.getAttribute(ATTR_DATA);
        // valueOf needs the attribute to match a constant name exactly; anything else throws
        // IllegalArgumentException, which loadRefData wraps.
        final ECSEDataset type = ECSEDataset.valueOf(testDataType);
        // Measurements from several globals elements in one test are merged into this single set.
        final Set<NormTestMeasurement> globalMeasurements = new HashSet<>();
        final NodeList globalsList = testElement.getElementsByTagName(ELEM_GLOBALS);
        for(int globalIdx = 0; globalIdx < globalsList.getLength(); globalIdx++) {
            final Element globalsElement = (Element) globalsList.item(globalIdx);
            globalMeasurements.addAll(parseGlobalMeasurementSet(globalsElement));
        }
        return new NormRecordingResult<>(type, globalMeasurements);
    }

    private NormTestMeasurement parseValueAndDeviance(final ISignal signal, final Element xmlElement) {
        // Only the first value element is read. If there is none, item(0) returns null, the next
        // line throws, and loadRefData wraps the error.
        final Element valueElement = (Element) xmlElement.getElementsByTagName(ELEM_VALUE).item(0);
        final double value = Double.parseDouble(valueElement.getTextContent());
        // The reference file carries no tolerance, so the deviance is always 0.
        final double deviance = 0;
        return new NormTestMeasurement(signal, value, deviance);
    }

    private Set<NormTestMeasurement> parseGlobalMeasurementSet(final Element xmlElement) {
        final Set<NormTestMeasurement> globalMeasurements = new HashSet<>();
        final NodeList signalList = xmlElement.getElementsByTagName(ELEM_SIGNAL);
        for(int signalIdx = 0; signalIdx < signalList.getLength(); signalIdx++) {
            final Element signalElement = (Element) signalList.item(signalIdx);
            final String signalId = signalElement.getAttribute(ATTR_ID);
            // The signal id attribute is resolved through the shared SignalFactory instance.
            final ISignal signal = SignalFactory.getInstance().lookupSignal(signalId);
            globalMeasurements.add(parseValueAndDeviance(signal, signalElement));
        }
        return globalMeasurements;
    }
}

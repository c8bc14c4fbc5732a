/*
 * Names of the CTS reference data resources and the XML element and attribute names
 * CTSReferenceDataLoader reads; getNormDataFile picks the resource matching an amplifier type.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;

/**
 * Constant class for loading and storing of CTSTestResults.
 *
 */
final class CTSReferenceDataFileConstants {

	static final String CTSNORMDATA_FILE = "cts_normdata.xml";
	static final String CTSNORMDATA_FILE_AC = "cts_normdata_ac.xml";
	static final String CTSNORMDATA_FILE_DC = "cts_normdata_dc.xml";

	static final String ROOT_ELEMENT = "ctsnormdata";

	static final String ELEM_TEST = "test";
	static final String ATTR_DATA = "data";

	static final String ELEM_SIGNAL = "signal";
	static final String ATTR_ID = "id";
	static final String ELEM_VALUE = "value";
	static final String ELEM_DEVIANCE = "deviance";

	static final String ELEM_MEASUREMENT = "measurement";

	static final String ELEM_GLOBALS = "globals";


	/**
	 * AC and DC amplifiers each get their own file; any other type falls back to the general norm
	 * data file.
	 */
	static final String getNormDataFile(final EAmplifierType type) {
		switch (type) {
			case AC:
				return CTSNORMDATA_FILE_AC;
			case DC:
				return CTSNORMDATA_FILE_DC;
			default:
				return CTSNORMDATA_FILE;
		}
	}
}

/*
 * Names the bundled CSE reference data resource and the XML element and attribute names that the
 * reference data loader reads from it.
 */
package ch.schiller.recording.iectest.cse;

final class CSEReferenceDataFileConstants {

    static final String CSE_MA1_NORMDATA_FILE = "cse_ma1_normdata.xml";

    static final String ELEM_TEST = "test";
    static final String ATTR_DATA = "data";

    static final String ELEM_GLOBALS = "globals";
    static final String ELEM_SIGNAL = "signal";
    static final String ATTR_ID = "id";
    static final String ELEM_VALUE = "value";
}

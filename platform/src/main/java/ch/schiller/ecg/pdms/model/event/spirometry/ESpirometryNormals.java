/*
 * Stores, for each reference value set, the youngest and oldest age in whole years it covers; only
 * the bounds are kept, and no age is checked against them here.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

/** The reference value sets (normals) of spirometry, with the ages (in years) they cover. */
public enum ESpirometryNormals {
    /**
     * Undefined has the bounds 0 and 0.
     */
    Undefined(0, 0),
    GLI_2012(3, 95),
    ECCS_1993(18, 70),
    NHANES_III(8, 80),
    KNUDSON_1983(6, 85),
    /**
     * The children's sets ZAPLETAL_1977 and POLGAR_1971 both end at 17 years.
     */
    ZAPLETAL_1977(6, 17),
    POLGAR_1971(4, 17);

    private final int lowerAgeBound;
    private final int upperAgeBound;

    ESpirometryNormals(int lowerAgeBound, int upperAgeBound) {
        this.lowerAgeBound = lowerAgeBound;
        this.upperAgeBound = upperAgeBound;
    }

    /** The youngest age covered, in whole years. */
    public int getLowerAgeBound() {
        return lowerAgeBound;
    }

    /** The oldest age covered, in whole years. */
    public int getUpperAgeBound() {
        return upperAgeBound;
    }
}

/*
 * Describes an amplitude scale by its label, the signal unit it applies to and the resolution its
 * length refers to.
 */
package ch.schiller.ecg.data;

/** The unit of a wave's amplitude scale on screen and paper. */
public enum EScaleUnit {
    /**
     * The only scale is millimetres per millivolt, so a value in volts is taken at MILLI.
     */
    Mm_Per_Millivolt("mm/mV", EUnit.Volt, EResolution.MILLI);

    private final String acronym;
    private final EUnit unit;
    private final EResolution resolution;

    EScaleUnit(String acronym, EUnit unit, EResolution resolution) {
        this.acronym = acronym;
        this.unit = unit;
        this.resolution = resolution;
    }

    public String getAcronym() {
        return acronym;
    }

    /** The unit of the signals the scale applies to. */
    public EUnit getUnit() {
        return unit;
    }

    /** The resolution of the unit that the scale's length refers to: milli for mm per mV. */
    public EResolution getResolution() {
        return resolution;
    }
}

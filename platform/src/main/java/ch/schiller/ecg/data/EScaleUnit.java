package ch.schiller.ecg.data;

/** The unit of a wave's amplitude scale on screen and paper. */
public enum EScaleUnit {
    Mm_Per_Millivolt("mm/mV");

    private final String acronym;

    EScaleUnit(String acronym) {
        this.acronym = acronym;
    }

    public String getAcronym() {
        return acronym;
    }
}

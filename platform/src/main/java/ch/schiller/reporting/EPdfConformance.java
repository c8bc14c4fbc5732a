/*
 * Each level is named by its PDF/A part number and conformance letter: PDF_A1A is part 1 with "A",
 * and PDF_A1B is part 1 with "B". getPart and getConformance return those two values.
 */
package ch.schiller.reporting;

/** The PDF/A level a report is written in. */
public enum EPdfConformance {
    /** PDF/A-1a: embedded fonts, a colour profile, XMP metadata and a tagged structure. */
    PDF_A1A(1, "A"),
    /** PDF/A-1b: as PDF/A-1a, without the tagged structure. */
    PDF_A1B(1, "B");

    private final int part;
    private final String conformance;

    EPdfConformance(int part, String conformance) {
        this.part = part;
        this.conformance = conformance;
    }

    public int getPart() {
        return part;
    }

    public String getConformance() {
        return conformance;
    }
}

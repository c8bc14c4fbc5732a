package ch.schiller.recording.gdt.message.formatter;

/**
 * Provides methods to render a specific part of the recording data into a
 * GDT message.
 */
public interface IGDTRecordingMeasurements {

    /**
     * Renders this part of the recording result to be contained in an
     * interpretation message.
     */
    void formatForInterpretation(GDTMessageFormatter formatter);

    /**
     * Renders this part of the recording result as preformatted table.
     */
    void formatAsPreformattedResultTable(GDTMessageFormatter formatter);

    /**
     * Renders this part of the recording result as recurring parameter block.
     */
    void formatAsReoccuringParamFields(GDTMessageFormatter formatter);

}

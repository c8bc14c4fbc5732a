package ch.schiller.recording.gdt.model;

public enum EGDTMeasurementExportType {
    /**
     * Don't export measurements
     */
    NoExport,

    /**
     * Export as multiple fields with a definite schema
     */
    ReoccuringTestParamFields,

    /**
     * Export as PreformattedResultTable (field 6228)
     */
    PreformattedResultTable,

    /**
     * Export in Interpretation fields together with normal, human readable text
     */
    AfterInterpretation
}

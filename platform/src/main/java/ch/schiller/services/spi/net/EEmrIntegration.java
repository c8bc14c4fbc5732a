package ch.schiller.services.spi.net;

/** The practice or hospital system (EMR) the station exchanges orders and results with, and how. */
public enum EEmrIntegration {
    /** No EMR: nothing is sent. */
    None,
    /** GDT files. */
    GDT,
    /** SEMA2 files. */
    SEMA2,
    /** SemaXML examination requests (results go out as SEMA2). */
    SEMAXML
}

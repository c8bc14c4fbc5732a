/*
 * Settings the PDQ queries read from the ServiceLookup afresh on every query.
 */
package ch.schiller.services.pdq;

import ch.schiller.services.spi.net.EEmrIntegration;

import java.nio.file.Path;

/**
 * Where the patient look-up asks the EMR; the start registers it in the ServiceLookup. With GDT integration the query
 * goes through the folder with the ids and charset of the GDT settings.
 */
public interface IPdqConfigProvider {

    /**
     * Only GDT sends the query through the folder; any other value makes the look-up search the
     * local store.
     */
    EEmrIntegration getEmrIntegration();

    /** The folder where the 6300 query is written and the 6301 answer is awaited. */
    Path getPdqDirectory();

    /** How long to wait for the answer, in seconds. */
    int getPdqTimeout();
}

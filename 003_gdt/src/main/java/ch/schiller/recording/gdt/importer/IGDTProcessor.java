/*
 * Functional interface with one no-argument, no-result method, usable as a lambda.
 */
package ch.schiller.recording.gdt.importer;

@FunctionalInterface
public interface IGDTProcessor {
    
    void processNextMessage();
    
}

package ch.schiller.recording.sema2.importer;

/**
 * Implement the processor to process a SEMA2PatientMessage
 */
@FunctionalInterface
public interface ISema2Processor {

	/**
	 * Process the next message
	 */
	void processNextMessage();
}

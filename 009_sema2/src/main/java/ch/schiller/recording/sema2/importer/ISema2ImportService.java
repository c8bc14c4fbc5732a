package ch.schiller.recording.sema2.importer;

/**
 * Service interface for importing SEMA2XML-files
 */
public interface ISema2ImportService {

	/**
	 * Starts the service to import XML-files of SEMA2
	 *
	 * @return success of starting the import service
	 */
	boolean start();

	/**
	 * Stops the service to import XML-files of SEMA2
	 */
	void stop();

	/**
	 * @return the current running state of this service
	 */
	boolean isRunning();
}

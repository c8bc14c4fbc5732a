package ch.schiller.recording.gdt.importer;

/**
 * Per the contract below, a second start before stop returns false.
 */
public interface IGDTImportService {
    /**
     * Starts the import process
     * 
     * @return true if the process started successfully. false if this GDTImportService was startet already
     */
    boolean start();

    void stop();
    
    boolean isRunning();

}

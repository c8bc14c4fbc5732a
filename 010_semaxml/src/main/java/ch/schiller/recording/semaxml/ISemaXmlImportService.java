package ch.schiller.recording.semaxml;

/**
 * Provides methods to control the SemaXML import service
 */
public interface ISemaXmlImportService {

  /**
   * The result reports whether starting worked; isRunning reports the current state separately.
   */
  boolean start();

  void stop();

  boolean isRunning();

}

package ch.schiller.recording.rescue.report.component;

/**
 * Type of drawn rectangle on top of the 2D defis strip
 */
public enum ECCRectangleType {
  /**
   * Adequate ECC interval
   */
  Adequate,
  /**
   * Inaccurate ECC interval
   */
  Inaccurate,
  /**
   * Bad ECC interval
   */
  Bad,
  /**
   * Analyze interval
   */
  Analysis,
  /**
   * ECC electrode disconnected interval
   */
  ElectrodeDisconnected,
  /**
   * No ECC interval
   */
  NoCompression,
  /**
   * Not used
   */
  None
}

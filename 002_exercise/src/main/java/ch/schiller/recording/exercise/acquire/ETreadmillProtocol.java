/*
 * Enumerates treadmill protocols, each with a label from getName that can differ from the constant
 * name, e.g. ModBruce gives "Mod-Bruce" and SlowUSAFSAM gives "Slow USAFSAM".
 */
package ch.schiller.recording.exercise.acquire;

public enum ETreadmillProtocol {
  Bruce("Bruce"),
  ModBruce("Mod-Bruce"),
  ModNaughton("Mod-Naughton"),
  Ellestad("Ellestad"),
  ModBalke("Mod-Balke"),
  USAFSAM("USAFSAM"),
  SlowUSAFSAM("Slow USAFSAM"),
  Cornell("Cornell"),
  BalkeWare("Balke-Ware"),
  ModBalkeWare("Mod-Balke-Ware");

  private final String name;

  ETreadmillProtocol(final String name) {
    this.name = name;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }
}

/*
 * Enumerates bike protocols, each holding the label returned by getName, such as "50/25-2/25" for
 * _50_25__2_25, or "Conconi".
 */
package ch.schiller.recording.exercise.acquire;

public enum EBikeProtocol {
  _25_25__2_25     ("25/25-2/25"),
  _50_25__2_25     ("50/25-2/25"),
  _75_25__2_25     ("75/25-2/25"),
  _30_30__3_25     ("30/30-3/25"),
  _30_40__3_25     ("30/40-3/25"),
  _50_50__3_25     ("50/50-3/25"),
  Conconi          ("Conconi");

  private final String name;

  EBikeProtocol(final String name) {
    this.name = name;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }
}

/*
 * Lists treadmill models, each carrying a fixed maximum speed and maximum elevation returned by
 * its getters; Unsupported, for example, carries 40 and 25.
 */
package ch.schiller.recording.exercise.acquire;

public enum ETreadmillModel {
  MTM1500_Trackmaster(20, 24),
  MTM1400_Trackmaster(18, 25),
  Intertrack8100(25, 25),
  Trackmaster428(24, 25),
  Unsupported(40, 25);

  private final int maxSpeed;
  private final int maxElevation;

  ETreadmillModel(final int maxSpeed, final int maxElevation) {
    this.maxSpeed = maxSpeed;
    this.maxElevation = maxElevation;
  }

  public int getMaxSpeed() {
    return maxSpeed;
  }

  public int getMaxElevation() {
    return maxElevation;
  }
}

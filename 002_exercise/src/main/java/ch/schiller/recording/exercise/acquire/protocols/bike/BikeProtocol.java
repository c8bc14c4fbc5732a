package ch.schiller.recording.exercise.acquire.protocols.bike;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

import java.time.Duration;

/** Bike exercise protocol creation. */
public final class BikeProtocol {

  /**
   * The maximum length of the load phase. The number of load steps is derived from it, so changing
   * it changes how many steps every generated protocol has.
   */
  private static final Duration DURATION = Duration.ofMinutes(45);
  private static final int MAX_RECOVERY_STEPS = 5;
  private static final int WARMUP_LOAD = 25;
  private static final int RECOVERY_LOAD = 25;

  private BikeProtocol() {
  }

  /**
   * Create a bike protocol.
   * @param name the protocol name.
   * @param baseLoad the base load in watt for constant and step.
   * @param loadIncrease the load increase in watt for step.
   * @param stageTime the number of minutes between load increase.
   * @param addWarmupStep add a warm up step.
   * @param useRamp use ramp function.
   * @return Create an new exercise protocol
   */
  public static IExerciseProtocol create(final String name,
      final int baseLoad,
      final int loadIncrease,
      final int stageTime,
      final boolean addWarmupStep,
      final boolean useRamp) {
    ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp)
      .pre(0).warmup(WARMUP_LOAD);

    // Integer division, so any remainder is dropped. For example, a stageTime of 2 gives 45 / 2 =
    // 22 load steps. A stageTime of 0 throws ArithmeticException.
    int maxLoadSteps = (int) DURATION.toMinutes() / stageTime;
    int load = baseLoad;
    for (int i = 0; i < maxLoadSteps; i++) {
      builder.load(Duration.ofMinutes(stageTime), load,
              ELoadUnit.WATT, true);
      load += loadIncrease;
    }

    // At this point load has already been raised once more after the last step. For example, base
    // 50 W, increase 25 W and stageTime 3 give 15 steps and an end load of 50 + 15 * 25 = 425 W.
    builder.endLoad(load, ELoadUnit.WATT, true);
    for (int i = 0; i < MAX_RECOVERY_STEPS; i++) {
      // Every recovery step reuses stageTime as its duration argument.
      builder.recover(stageTime, RECOVERY_LOAD, ELoadUnit.WATT, true);
    }

    return new ExerciseListProtocol(EExerciseType.Bicycle,
            name,
            builder.createSteps());
  }
}

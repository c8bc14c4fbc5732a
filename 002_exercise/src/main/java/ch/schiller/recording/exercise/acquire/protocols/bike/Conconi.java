/*
 * Defines a fixed Conconi bike protocol through one chained sequence of builder calls. The
 * sequence is a pre phase, a 25 W warmup, 29 timed load steps rising by 20 W from 100 W to 660 W,
 * a final 680 W end load with no duration given, and five identical 25 W recovery steps. The
 * builder gets the warmup and ramp flags at construction. The chain must run before createSteps
 * collects the steps. The result is wrapped as a bicycle exercise protocol named after the Conconi
 * enum entry.
 */
package ch.schiller.recording.exercise.acquire.protocols.bike;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.EBikeProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

import java.time.Duration;

/**
 * Bike exercise Conconi Protocol.
 * <p>
 * Increment power by 20W per step with decreasing step duration
 * <p>
 * 100W -> 120W -> 140W ...
 */
public final class Conconi {

  private Conconi() {
  }

  /**
   * Create load for a Conconi protocol.
   * @param addWarmupStep add a warm up step.
   * @param useRamp use ramp function.
   * @return Create an new exercise protocol
   */
  public static IExerciseProtocol create(final boolean addWarmupStep,
      final boolean useRamp) {
    ProtocolStepBuilder builder = new ProtocolStepBuilder(addWarmupStep, useRamp);

    // Step durations shrink as the load rises so that duration times load stays near 12,000
    // watt-seconds per step: 120 s × 100 W = 12,000, 60 s × 200 W = 12,000 and 18 s × 660 W =
    // 11,880. Changing a load without adjusting its duration breaks that pattern. Every load, end
    // and recovery call passes false as its last flag.
    builder.pre(0)
            .warmup(25)
            .load(Duration.ofSeconds(120L), 100, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(100L), 100 + 20, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(86L), 100 + 40, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(75L), 100 + 60, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(67L), 100 + 80, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(60L), 100 + 100, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(55L), 100 + 120, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(50L), 100 + 140, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(46L), 100 + 160, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(43L), 100 + 180, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(40L), 100 + 200, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(38L), 100 + 220, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(35L), 100 + 240, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(34L), 100 + 260, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(32L), 100 + 280, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(30L), 100 + 300, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(29L), 100 + 320, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(27L), 100 + 340, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(26L), 100 + 360, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(25L), 100 + 380, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(24L), 100 + 400, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(23L), 100 + 420, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(22L), 100 + 440, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(21L), 100 + 460, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(21L), 100 + 480, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(20L), 100 + 500, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(19L), 100 + 520, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(19L), 100 + 540, ELoadUnit.WATT, false)
            .load(Duration.ofSeconds(18L), 100 + 560, ELoadUnit.WATT, false)
            .endLoad(100 + 580, ELoadUnit.WATT, false)
            .recover(2, 25.0, ELoadUnit.WATT, false)
            .recover(2, 25.0, ELoadUnit.WATT, false)
            .recover(2, 25.0, ELoadUnit.WATT, false)
            .recover(2, 25.0, ELoadUnit.WATT, false)
            .recover(2, 25.0, ELoadUnit.WATT, false);

    // createSteps runs only after the whole chain above, so the list holds every step added there;
    // the name comes from the Conconi enum entry rather than a literal.
    return new ExerciseListProtocol(EExerciseType.Bicycle,
            EBikeProtocol.Conconi.getName(),
            builder.createSteps());
  }
}

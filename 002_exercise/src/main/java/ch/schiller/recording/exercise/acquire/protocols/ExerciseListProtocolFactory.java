/*
 * Turns a protocol enum value into a ready-built exercise protocol, with one overload for
 * treadmill protocols and one for bike protocols. Both pass the caller's warm-up and ramp flags
 * straight through to the chosen create method. A null value yields null rather than an exception,
 * and a value with no matching case throws IllegalStateException.
 */
package ch.schiller.recording.exercise.acquire.protocols;

import ch.schiller.recording.exercise.acquire.EBikeProtocol;
import ch.schiller.recording.exercise.acquire.ETreadmillProtocol;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.bike.BikeProtocol;
import ch.schiller.recording.exercise.acquire.protocols.bike.Conconi;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.BalkeWare;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.Bruce;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.Cornell;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.Ellestad;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.ModBalke;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.ModBalkeWare;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.ModBruce;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.ModNaughton;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.SlowUsafSam;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.UsafSam;

public class ExerciseListProtocolFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private ExerciseListProtocolFactory() {
    }

    /**
     * Each listed treadmill value maps to one class's create method; USAFSAM and SlowUSAFSAM map
     * to the differently cased UsafSam and SlowUsafSam classes.
     */
    public static IExerciseProtocol createProtocol(ETreadmillProtocol protocol, boolean addWarmupStep, boolean useRamp){
        if (protocol == null) {
            return null;
        }
        switch (protocol) {
            case Bruce: return Bruce.create(addWarmupStep, useRamp);
            case ModBruce: return ModBruce.create(addWarmupStep, useRamp);
            case ModNaughton: return ModNaughton.create(addWarmupStep, useRamp);
            case Ellestad: return Ellestad.create(addWarmupStep, useRamp);
            case ModBalke: return ModBalke.create(addWarmupStep, useRamp);
            case USAFSAM: return UsafSam.create(addWarmupStep, useRamp);
            case SlowUSAFSAM: return SlowUsafSam.create(addWarmupStep, useRamp);
            case Cornell: return Cornell.create(addWarmupStep, useRamp);
            case BalkeWare: return BalkeWare.create(addWarmupStep, useRamp);
            case ModBalkeWare: return ModBalkeWare.create(addWarmupStep, useRamp);
        }

        // Reached only when the value matches none of the cases above, since every case returns.
        throw new IllegalStateException("Unknown protocol: " + protocol);
    }

    /**
     * For the generic bike cases, the three numbers passed are the first three numbers in the
     * constant's name, so _30_40__3_25 becomes 30, 40, 3. The enum's own name is reused as the
     * protocol name, while Conconi has its own class.
     */
    public static IExerciseProtocol createProtocol(EBikeProtocol protocol, boolean addWarmupStep, boolean useRamp){
        if (protocol == null) {
            return null;
        }
        switch (protocol) {
            case _25_25__2_25:return BikeProtocol.create(protocol.getName(), 25, 25, 2, addWarmupStep, useRamp);
            case _50_25__2_25:return BikeProtocol.create(protocol.getName(), 50, 25, 2, addWarmupStep, useRamp);
            case _75_25__2_25:return BikeProtocol.create(protocol.getName(), 75, 25, 2, addWarmupStep, useRamp);
            case _30_40__3_25: return BikeProtocol.create(protocol.getName(), 30, 40, 3, addWarmupStep, useRamp);
            case _50_50__3_25: return BikeProtocol.create(protocol.getName(), 50, 50, 3, addWarmupStep, useRamp);
            case _30_30__3_25: return BikeProtocol.create(protocol.getName(), 30, 30, 3, addWarmupStep, useRamp);
            case Conconi: return Conconi.create(addWarmupStep, useRamp);
        }

        // Same fallback as the treadmill overload, for values not listed in the switch.
        throw new IllegalStateException("Unknown protocol: " + protocol);
    }

}

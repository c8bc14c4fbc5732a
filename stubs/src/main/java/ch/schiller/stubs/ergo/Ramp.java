/*
 * Stand-in part: the motion of an ergometer's brake, belt or lift, shared by the bike and treadmill
 * stand-ins (P10Device, TrackmasterDevice).
 */
package ch.schiller.stubs.ergo;

import java.util.function.LongSupplier;

/** A value that moves from where it is toward the target it was last given, at a fixed rate per second. */
public final class Ramp {

    private final double ratePerSecond;
    private final LongSupplier clockMillis;
    private double from;
    private double target;
    private long since;

    /** Starts at 0. */
    public Ramp(double ratePerSecond, LongSupplier clockMillis) {
        this.ratePerSecond = ratePerSecond;
        this.clockMillis = clockMillis;
        this.since = clockMillis.getAsLong();
    }

    public synchronized void setTarget(double newTarget) {
        from = value();
        target = newTarget;
        since = clockMillis.getAsLong();
    }

    public synchronized double getTarget() {
        return target;
    }

    public synchronized double value() {
        double moved = ratePerSecond * Math.max(0, clockMillis.getAsLong() - since) / 1000.0;
        return from < target ? Math.min(target, from + moved) : Math.max(target, from - moved);
    }
}

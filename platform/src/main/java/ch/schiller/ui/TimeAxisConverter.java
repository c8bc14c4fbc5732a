/*
 * Formats millisecond values as clock-like tick labels and parses such labels back into
 * milliseconds.
 */
package ch.schiller.ui;

import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.util.StringConverter;

/**
 * Tick labels of a time axis whose values are milliseconds: {@code m:ss}, {@code h:mm:ss} from one hour on,
 * and tenths of seconds while the axis ticks are closer than a second.
 */
public class TimeAxisConverter extends StringConverter<Number> {

    private final Axis<?> axis;

    public TimeAxisConverter(Axis<?> axis) {
        this.axis = axis;
    }

    @Override
    public String toString(Number millis) {
        if (millis == null) {
            return "";
        }
        // For example, 65432 gives 65 seconds and "1:05", plus ".4" while the tick unit is under
        // 1000. 3723000 gives "1:02:03", and -1500 gives "-0:01.5" with tenths.
        long value = Math.round(millis.doubleValue());
        String sign = value < 0 ? "-" : "";
        value = Math.abs(value);
        long seconds = value / 1000;
        String text = seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
        if (axis instanceof NumberAxis numberAxis && numberAxis.getTickUnit() < 1000) {
            // Tenths are cut off, not rounded: 1999 ms shows "0:01.9".
            text += "." + (value % 1000) / 100;
        }
        return sign + text;
    }

    /** Reads {@code m:ss}, {@code h:mm:ss} or plain seconds, with optional fraction, back into milliseconds. */
    @Override
    public Number fromString(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String trimmed = text.trim();
        boolean negative = trimmed.startsWith("-");
        double seconds = 0;
        // Each colon-separated part multiplies the total so far by 60. "1:02:03" gives (1·60 +
        // 2)·60 + 3 = 3723 s, and "12.5" gives 12.5 s. A part that is not a number throws
        // NumberFormatException.
        for (String part : (negative ? trimmed.substring(1) : trimmed).split(":")) {
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        long millis = Math.round(seconds * 1000);
        return negative ? -millis : millis;
    }
}

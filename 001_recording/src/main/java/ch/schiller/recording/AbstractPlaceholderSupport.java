/*
 * Fills an InterpretationDocument's placeholder text blocks with values taken from a model of type
 * T. replacePlaceholders walks the document's blocks from the last to the first, asks the
 * subclass's getValue for each PlaceholderTextBlock, and replaces that block's range with the
 * returned text. The getDisplayString helpers give subclasses one way to turn measurements,
 * numbers, strings and enums into text, all sharing a single NumberFormat and the "--" marker for
 * missing values.
 */
package ch.schiller.recording;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;
import ch.schiller.ui.interpretationeditor.TextBlockItem;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * A base class for components that fill in placeholders into an {@link InterpretationDocument}.
 * <p/>
 * Subclasses have to implement the getValue() method to provide the placeholder values.
 *
 * @param <T> type of the data model from which the data is retrieved
 */
public abstract class AbstractPlaceholderSupport<T> {
    /**
     * Shown for any null input to the getDisplayString helpers.
     */
    protected static final String INVALID_VALUE_STRING = "--";

    private final NumberFormat numberFormat;

    public AbstractPlaceholderSupport() {
        // Uses the default locale with 0 to 2 fraction digits, so 3.0 formats as "3", 0.5 as "0.5"
        // and 1.236 as "1.24" where the locale uses a dot.
        this.numberFormat = NumberFormat.getInstance();
        this.numberFormat.setMinimumFractionDigits(0);
        this.numberFormat.setMaximumFractionDigits(2);
    }

    /**
     * Replaces all {@link PlaceholderTextBlock} in the <code>InterpretationDocument</code> <code>doc</code>. The
     * placeholder values are retrieved from <code>model</code>.
     *
     * @param model The data model from which all values for the placeholders are retrieved
     * @param doc   The InterpretationDocument in which to fill in the data
     */
    public final void replacePlaceholders(T model, InterpretationDocument doc) {
        // replace starting at the end of the document, so that the positions of the remaining
        // placeholders are not shifted by previous replacements
        final List<TextBlockItem> textBlockItems = new ArrayList<>(
                doc.getTextBlocks().sorted((o1, o2) -> Integer.compare(o2.getStartPosition(), o1.getStartPosition())));
        // Example: blocks at positions 10 and 40 are handled as 40 then 10, so shortening or
        // lengthening the text at 40 leaves the offset 10 still valid.
        for (TextBlockItem blockItem : textBlockItems) {
            final ITextBlock textBlock = blockItem.getTextBlock();
            if (textBlock instanceof PlaceholderTextBlock) {
                final String value = getValue(model, (PlaceholderTextBlock) textBlock);
                // A null value leaves the placeholder block untouched in the document.
                if (value != null) {
                    doc.replace(blockItem.getStartPosition(), blockItem.getEndPosition(), value, null);
                }
            }
        }
    }

    /**
     * Get the value to be used for filling in the placeholder
     *
     * @param model           The model from which to retrieve the value
     * @param placeholderBlock The placeholder for which a value is to be retrieved
     * @return The value to be used for replacing the placeholder; may be null if the placeholder is not supported
     */
    protected abstract String getValue(T model, PlaceholderTextBlock placeholderBlock);

    /**
     * Helper method for getting the display string for a {@link Measurement}. Returns {@link #INVALID_VALUE_STRING} if
     * the {@link Measurement} is null.
     */
    protected final String getDisplayString(Measurement measurement, EResolution displayResolution) {
        if (measurement == null) {
            return INVALID_VALUE_STRING;
        }

        // The raw value is first converted by the measurement's own factor into the requested
        // display resolution, then formatted with at most two decimals.
        final double value = measurement.getFactor().convertToResolution(displayResolution, measurement.getValue());
        return numberFormat.format(value);
    }

    /**
     * Helper method for getting the display string for a double
     */
    protected final String getDisplayString(double measurementValue) {
        // Unlike the other overloads this has no invalid marker; every double, including NaN, goes
        // straight to the NumberFormat.
        return numberFormat.format(measurementValue);
    }

    /**
     * Helper method for replacing the string to the corresponding value
     */
    protected final String getDisplayString(@Nullable String value) {
        if (value == null) {
            return INVALID_VALUE_STRING;
        }
        return value;
    }

    /**
     * Helper method for replacing the enum to its corresponding value
     */
    protected final <T extends Enum<T>> String getDisplayString(@Nullable T value) {
        if (value == null) {
            return INVALID_VALUE_STRING;
        }
        // Non-null constants are shown by their translated text, not their name.
        return EnumTranslator.translate(value);
    }

    /**
     * Helper method for getting the display string using a Function
     */
    protected final <T> String getDisplayString(@Nullable T value, Function<T, String> stringConverter) {
        if (value == null) {
            return INVALID_VALUE_STRING;
        }
        // The converter is only invoked for non-null values, so it need not handle null itself.
        return stringConverter.apply(value);
    }
}

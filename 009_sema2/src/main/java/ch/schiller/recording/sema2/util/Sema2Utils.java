/*
 * Static helpers convert between text fields and stored values: dates in yyyyMMdd form, and
 * heights and weights scaled by the EHeight.cm and EWeight.kg factors.
 */
package ch.schiller.recording.sema2.util;

import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EWeight;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Sema2Utils
{
    private Sema2Utils()
    {
    }

    public static final String STATIC_SEMA2_IMPORT_EXTENSION = "imp";
    public static final String STATIC_SEMA2_EXPORT_EXTENSION = "exp";
    public static final String DATEFORMAT = "yyyyMMdd";
    public static final String TIMEFORMAT = "HHmmss";
    public static final int OPTIMIZED_DATA_LENGTH = 73;

    @Nullable
    public static LocalDate stringToLocalDate( @Nullable String sema2DateString )
    {
        if( sema2DateString == null )
        {
            return null;
        }
        // Uses the same pattern as DATEFORMAT, and text that does not match makes parse throw a
        // DateTimeParseException rather than return null.
        return LocalDate.parse( sema2DateString, DateTimeFormatter.ofPattern( "yyyyMMdd" ) );
    }

    public static String heightToString( Integer height )
    {
        if( height == null )
        {
            return null;
        }

        // Divides the stored value by the centimetre factor as a float. "###.##" with Locale.ROOT
        // gives a dot separator, no grouping and at most two decimals, so 175.0 prints as "175"
        // and 72.456 as "72.46".
        return new DecimalFormat( "###.##", DecimalFormatSymbols.getInstance( Locale.ROOT ) ).format( (float)height / EHeight.cm.getFactor() );
    }

    public static Integer stringToHeight( String height )
    {
        if( height == null )
        {
            return null;
        }

        try
        {
            float h = Float.parseFloat( height );
            // This is the inverse of heightToString: it parses the text, multiplies by the factor
            // and rounds to the nearest integer. Unparsable text yields null instead of an
            // exception.
            return Math.round( h * EHeight.cm.getFactor() );
        }
        catch( NumberFormatException ex )
        {
            return null;
        }
    }

    /**
     * The weight pair mirrors the height pair above, using the kilogram factor.
     */
    public static String weightToString( Integer weight )
    {
        if( weight == null )
        {
            return null;
        }

        return new DecimalFormat( "###.##", DecimalFormatSymbols.getInstance( Locale.ROOT ) ).format( (float)weight / EWeight.kg.getFactor() );
    }

    public static Integer stringToWeight( String weight )
    {
        if( weight == null )
        {
            return null;
        }

        try
        {
            float kilograms = Float.parseFloat( weight );
            return Math.round( kilograms * EWeight.kg.getFactor() );
        }
        catch( NumberFormatException ex )
        {
            return null;
        }
    }
}

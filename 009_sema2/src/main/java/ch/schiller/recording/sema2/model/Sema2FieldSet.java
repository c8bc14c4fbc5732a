/*
 * Collects field entries keyed by label: addValue either starts a Sema2FieldValue for a new label
 * or appends to the existing one, and the getters read them back as one newline-joined string.
 */
package ch.schiller.recording.sema2.model;

import ch.schiller.recording.sema2.exception.Sema2Exception;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Sema2FieldSet
{
    /**
     * The EnumMap holds one entry per label.
     */
    private final Map<ESema2FieldLabel, Sema2FieldValue> sema2Fields;

    public Sema2FieldSet()
    {
        sema2Fields = new EnumMap<>(ESema2FieldLabel.class);
    }

    public void addValue( ESema2FieldLabel fieldLabel, String value )
    {
        // The first value for a label becomes the main value and every later one is appended, so
        // call order is kept in the joined result.
        if( sema2Fields.containsKey( fieldLabel ) )
        {
            sema2Fields.get( fieldLabel ).addValue( value );
        } else
        {
            sema2Fields.put( fieldLabel, new Sema2FieldValue( value ) );
        }
    }

    @Nullable
    public Sema2FieldValue getFieldValue( ESema2FieldLabel fieldLabel )
    {
        return sema2Fields.get( fieldLabel );
    }

    @Nonnull
    public String getMandatoryString( ESema2FieldLabel fieldLabel )
    {
        String value = getString( fieldLabel );
        // Null here means the label was never added.
        if( value == null )
        {
            throw new Sema2Exception( "Missing mandatory field: " + fieldLabel.name() );
        }
        return value;
    }

    @Nullable
    public String getString( ESema2FieldLabel fieldLabel )
    {
        Sema2FieldValue sema2Value = sema2Fields.get( fieldLabel );
        return sema2Value != null ? sema2Value.getFullValue() : null;
    }
}

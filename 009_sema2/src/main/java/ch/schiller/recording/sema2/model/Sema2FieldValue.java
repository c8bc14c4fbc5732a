/*
 * Holds one field's first value plus any later values in arrival order, and joins them for
 * reading.
 */
package ch.schiller.recording.sema2.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Sema2FieldValue
{
    private final String value;
    private final List<String> additionalValues;

    public Sema2FieldValue( String value )
    {
        this.value = value;
        this.additionalValues = new ArrayList<>();
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns the internal list itself, so callers that add to it change this value.
     */
    public List<String> getAdditionalValues()
    {
        return additionalValues;
    }

    public void addValue( String value )
    {
        this.additionalValues.add( value );
    }

    /**
     * Joins the main value and each additional value with newline separators, so main "A" with
     * additions "B" and "C" gives "A\nB\nC".
     */
    public String getFullValue()
    {
        StringBuilder valueBuilder = new StringBuilder( value );
        for( String additionalString : additionalValues )
        {
            valueBuilder.append( '\n' ).append( additionalString );
        }
        return valueBuilder.toString();
    }

    /**
     * Hash and equality both cover the main value and the whole list of additional values, order
     * included, so the two stay consistent.
     */
    @Override
    public int hashCode()
    {
        int hash = 3;
        hash = 89 * hash + Objects.hashCode( this.value );
        hash = 89 * hash + Objects.hashCode( this.additionalValues );
        return hash;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == null )
        {
            return false;
        }
        if( getClass() != obj.getClass() )
        {
            return false;
        }
        final Sema2FieldValue other = (Sema2FieldValue)obj;
        if( ! Objects.equals( this.value, other.value ) )
        {
            return false;
        }
        return Objects.equals( this.additionalValues, other.additionalValues );
    }
}

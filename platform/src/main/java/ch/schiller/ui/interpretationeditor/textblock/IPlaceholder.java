/*
 * Names a recording value by a stable id and a display name; PlaceholderTextBlock turns it into
 * bracketed text.
 */
package ch.schiller.ui.interpretationeditor.textblock;

/** A value of the recording that a template names and that is filled in when the template is used. */
public interface IPlaceholder {

    /** The id, unique among the placeholders of a recording type. */
    String getId();

    String getDisplayName();
}

/*
 * Holds a recording text with its mime type and an ordered set of references to text blocks, and
 * turns HTML text into plain text when asked. toPlainText first checks whether the text starts
 * like HTML; only then does it remove head, style and script blocks, fold source line breaks, turn
 * line-ending elements into newlines, drop the remaining tags and decode entities. The references
 * live in a LinkedHashSet, so a reference that equals one already present is kept only once, in
 * first-added order.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text of a recording (interpretation, indication, diagnosis, risk factors) with the references to the predefined
 * text blocks it contains. The text is either plain text or HTML (as an interpretation editor writes it);
 * {@link #getPlainText()} gives it as plain text in both cases. The references keep the order they were added in.
 */
public class TextBlockDocument implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Counts as HTML only when, after leading whitespace, the text begins with one of these
     * openers, in any case: "<P>x</P>" is converted, but "Note <b>x</b>" is returned as it is.
     */
    private static final Pattern HTML_MARKER = Pattern.compile("(?is)^\\s*(<!DOCTYPE|<html|<body|<p[\\s>]|<div[\\s>]|<span[\\s>])");
    /**
     * Reluctant matching with DOTALL lets each block span lines and end at its first closing tag,
     * so text between two style blocks survives.
     */
    private static final Pattern HEAD = Pattern.compile("(?is)<head\\b.*?</head>|<style\\b.*?</style>|<script\\b.*?</script>");
    private static final Pattern LINE_BREAK = Pattern.compile("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>|</h[1-6]\\s*>|</tr\\s*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);");

    private String id = UUID.randomUUID().toString();
    private ETextblockDocumentMimeType mimeType;
    private String text;
    private Set<TextBlockRef> textBlockRefs = new LinkedHashSet<>();

    public TextBlockDocument() {
    }

    public TextBlockDocument(String text) {
        this.text = text;
    }

    public ETextblockDocumentMimeType getMimeType() {
        return mimeType;
    }

    public void setMimeType(ETextblockDocumentMimeType mimeType) {
        this.mimeType = mimeType;
    }

    /** The text as stored: plain text or HTML. */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** The stored text without markup; null if there is no text. */
    public String getPlainText() {
        return toPlainText(text);
    }

    /** The references in the order they were added; the set may be changed. */
    public Set<TextBlockRef> getTextBlockRefs() {
        return textBlockRefs;
    }

    public void setTextBlockRefs(Set<TextBlockRef> textBlockRefs) {
        // A null set becomes an empty one, so addTextBlockRef and createCopy never meet null; a
        // non-null set is kept as given, so the caller and this document share it.
        this.textBlockRefs = textBlockRefs == null ? new LinkedHashSet<>() : textBlockRefs;
    }

    public void addTextBlockRef(TextBlockRef ref) {
        // Throws NullPointerException for a null reference; adding one that is already present
        // changes nothing.
        textBlockRefs.add(Objects.requireNonNull(ref));
    }

    /** A copy with a new id, the same text and copies of the references. */
    public TextBlockDocument createCopy() {
        // The constructor runs the field initializer, so the copy gets a fresh random id.
        TextBlockDocument copy = new TextBlockDocument(text);
        copy.mimeType = mimeType;
        for (TextBlockRef ref : textBlockRefs) {
            // New reference objects with equal ids, so later changes to the copy's set leave this
            // document's set alone.
            copy.textBlockRefs.add(new TextBlockRef(ref.getDomainId(), ref.getAcronymId()));
        }
        return copy;
    }

    /**
     * Turns a plain or HTML text into plain text: line-ending elements become line breaks, tags are dropped and
     * character entities decoded. A plain text is returned unchanged.
     */
    public static String toPlainText(String text) {
        if (text == null || !HTML_MARKER.matcher(text).find()) {
            return text;
        }
        String s = HEAD.matcher(text).replaceAll("");
        // Line breaks right after a tag or right before one only format the source and are
        // dropped; for example "<p>a</p>\n<p>b</p>" joins into "<p>a</p><p>b</p>".
        s = s.replaceAll("(?<=>)\\r?\\n|\\r?\\n(?=<)", "");
        // Line breaks inside running text become spaces, as a browser shows them: "<p>a\nb</p>"
        // becomes "<p>a b</p>".
        s = s.replaceAll("\\r?\\n", " ");
        // Must run before TAG removal, which would otherwise erase the closing tags it looks for:
        // "<p>x</p><p>y</p>" becomes "x\ny\n".
        s = LINE_BREAK.matcher(s).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        // Decoding after tag removal keeps "&lt;b&gt;" as the literal text "<b>" instead of a tag
        // that would be dropped.
        s = decodeEntities(s);
        // the element that closes the last paragraph leaves one line break too many
        if (s.endsWith("\n")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Walks each "&...;" match and appends its replacement, copying the text between matches
     * unchanged.
     */
    private static String decodeEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // Hex code point: "&#x41;" gives "A". A value too large for an int makes parseInt
                // throw NumberFormatException, and one beyond the Unicode range makes toChars
                // throw IllegalArgumentException.
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                // Decimal code point: "&#65;" gives "A", with the same exceptions for values that
                // are too large.
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                switch (name) {
                    case "amp": replacement = "&"; break;
                    case "lt": replacement = "<"; break;
                    case "gt": replacement = ">"; break;
                    case "quot": replacement = "\""; break;
                    case "apos": replacement = "'"; break;
                    // A non-breaking space becomes the character produced by this literal.
                    case "nbsp": replacement = " "; break;
                    // Unknown named entities stay as written, so "&copy;" is left in the text as
                    // is.
                    default: replacement = m.group(); break;
                }
            }
            // quoteReplacement is needed because a decoded "$" or "\" would otherwise be read as a
            // group reference or escape and break appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String toString() {
        // Gives "" instead of null when there is no text.
        return getPlainText() == null ? "" : getPlainText();
    }
}

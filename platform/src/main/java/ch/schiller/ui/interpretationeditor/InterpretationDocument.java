/*
 * Keeps an interpretation text as a plain string plus a sorted list of text-block items marking
 * ranges of it, and converts both to and from an HTML form. setTextBlockDocument loads a
 * TextBlockDocument, either parsing HTML written by toHtml or taking plain text, and then places
 * the document's acronym references by searching their text. replace and its two helpers are the
 * only edits and keep item positions in step with the string. Every change ends in changed, so the
 * plainText and htmlText properties always mirror the current state.
 */
package ch.schiller.ui.interpretationeditor;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ui.interpretationeditor.textblock.AcronymTextBlock;
import ch.schiller.ui.interpretationeditor.textblock.CustomAcronymTextBlock;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The text of an interpretation while it is edited: plain text with the text blocks placed in it. Text
 * blocks are kept as units: editing inside one turns it into plain text. The document reads and writes the HTML
 * of a {@link TextBlockDocument}: one paragraph, line breaks as {@code <br>}, each block as a {@code span} whose
 * {@code data-} attributes say what it is. Acronym references of a document whose text does not mark them are
 * found by their text; those not found are kept as they are.
 */
public class InterpretationDocument {

    /**
     * Group 1 is the slash of a closing tag, group 2 the tag name and group 3 the raw attribute
     * text.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)([a-zA-Z]+)([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([a-zA-Z-]+)=\"([^\"]*)\"");

    /**
     * Plain text with line breaks as newline characters; the item positions index into it.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * Kept sorted by start, non-overlapping and each with start < end; toHtml depends on this.
     */
    private final ObservableList<TextBlockItem> textBlocks = FXCollections.observableArrayList();
    private final ObservableList<TextBlockItem> readOnlyTextBlocks = FXCollections.unmodifiableObservableList(textBlocks);
    /**
     * References of the loaded document that matched no place in the text; kept so
     * getTextBlockRefs still returns them.
     */
    private final Set<TextBlockRef> unplacedRefs = new LinkedHashSet<>();
    private final ReadOnlyStringWrapper plainText = new ReadOnlyStringWrapper(this, "plainText", "");
    /**
     * Initialized by calling toHtml, so it must stay declared after text and textBlocks, which
     * that call reads.
     */
    private final ReadOnlyStringWrapper htmlText = new ReadOnlyStringWrapper(this, "htmlText", toHtml());

    /** Replaces the content by the document's text and blocks. */
    public void setTextBlockDocument(TextBlockDocument document) {
        text.setLength(0);
        textBlocks.clear();
        unplacedRefs.clear();
        String source = document == null ? null : document.getText();
        // HTML written by this class always marks blocks with data-type, so its presence selects
        // parsing; any other text goes through the plain conversion and has no blocks until
        // references are placed by text.
        if (source != null && source.contains("data-type=")) {
            parseHtml(source);
        } else if (source != null) {
            text.append(TextBlockDocument.toPlainText(source));
        }
        if (document != null) {
            for (TextBlockRef ref : document.getTextBlockRefs()) {
                // getTextBlockRefs is read anew each round, so a reference already placed by the
                // HTML, by an earlier round or kept as unplaced is not placed a second time.
                if (!getTextBlockRefs().contains(ref) && !placeByText(ref)) {
                    unplacedRefs.add(ref);
                }
            }
        }
        changed();
    }

    /**
     * Replaces the text between start (inclusive) and end (exclusive) by the new text. Blocks touched by the
     * range become plain text; with a text block, the new text is placed as that block.
     */
    public void replace(int start, int end, String newText, ITextBlock textBlock) {
        if (start < 0 || end < start || end > text.length()) {
            throw new IndexOutOfBoundsException("range " + start + "-" + end + " of " + text.length());
        }
        String inserted = newText == null ? "" : newText;
        // Example: replacing positions 2 to 5 by "xy" gives delta -1, so a block at 7-9 moves to
        // 6-8.
        int delta = inserted.length() - (end - start);
        // A block overlapping the range is dropped and its text stays plain; for an empty range, a
        // block strictly containing the insertion point is dropped. Inserting at a block's edge
        // keeps it: with a block at 3-6, inserting at 3 shifts it and inserting at 6 leaves it in
        // place.
        textBlocks.removeIf(item -> item.getStartPosition() < end && item.getEndPosition() > start
                || start == end && item.getStartPosition() < start && item.getEndPosition() > start);
        for (TextBlockItem item : textBlocks) {
            // After the removal every remaining block lies wholly before start or at or after end,
            // so only the latter move.
            if (item.getStartPosition() >= end) {
                item.shift(delta);
            }
        }
        text.replace(start, end, inserted);
        // An empty insertion cannot form a block, since a block must cover at least one character.
        if (textBlock != null && !inserted.isEmpty()) {
            textBlocks.add(new TextBlockItem(textBlock, start, start + inserted.length()));
            // Re-sorting restores the position order that toHtml and getTextBlockRefs rely on.
            textBlocks.sort(Comparator.comparingInt(TextBlockItem::getStartPosition));
        }
        changed();
    }

    /** Inserts the block's text at the position, as that block. */
    public void addTextBlock(int position, ITextBlock textBlock) {
        replace(position, position, textBlock.getText(), textBlock);
    }

    /** Removes the block and its text. */
    public void removeTextBlock(TextBlockItem item) {
        // An item that is no longer placed, for example after an edit dropped it, is ignored.
        if (textBlocks.contains(item)) {
            replace(item.getStartPosition(), item.getEndPosition(), "", null);
        }
    }

    /** The placed blocks, in the order of their position. */
    public ObservableList<TextBlockItem> getTextBlocks() {
        return readOnlyTextBlocks;
    }

    /** The references of the placed acronyms, then those of the loaded document that could not be placed. */
    public Set<TextBlockRef> getTextBlockRefs() {
        // The set keeps position order and drops duplicates; blocks whose reference is null add
        // nothing.
        Set<TextBlockRef> refs = new LinkedHashSet<>();
        for (TextBlockItem item : textBlocks) {
            TextBlockRef ref = item.getTextBlock().getTextBlockRef();
            if (ref != null) {
                refs.add(ref);
            }
        }
        refs.addAll(unplacedRefs);
        return refs;
    }

    public int getLength() {
        return text.length();
    }

    public ReadOnlyStringProperty plainTextProperty() {
        return plainText.getReadOnlyProperty();
    }

    public ReadOnlyStringProperty htmlTextProperty() {
        return htmlText.getReadOnlyProperty();
    }

    private void changed() {
        plainText.set(text.toString());
        htmlText.set(toHtml());
    }

    private String toHtml() {
        StringBuilder html = new StringBuilder("<html><body><p>");
        int position = 0;
        for (TextBlockItem item : textBlocks) {
            // Example: text "a XY b" with a block at 2-4 gives the run "a ", a span holding "XY",
            // then " b".
            html.append(escape(text.substring(position, item.getStartPosition())));
            html.append("<span").append(attributes(item.getTextBlock())).append('>')
                    .append(escape(text.substring(item.getStartPosition(), item.getEndPosition()))).append("</span>");
            position = item.getEndPosition();
        }
        return html.append(escape(text.substring(position))).append("</p></body></html>").toString();
    }

    private static String attributes(ITextBlock block) {
        if (block instanceof AcronymTextBlock acronym) {
            return " data-type=\"acronym\" data-domain=\"" + escape(acronym.getDomainId()) + "\" data-id=\""
                    + acronym.getId() + "\"";
        }
        if (block instanceof PlaceholderTextBlock placeholder) {
            return " data-type=\"placeholder\" data-id=\"" + escape(placeholder.getId()) + "\"";
        }
        // Blocks of other kinds are written with data-type "text", which readBlock does not turn
        // back into a block, so after reloading their text is plain.
        return " data-type=\"" + (block instanceof CustomAcronymTextBlock ? "custom" : "text") + "\"";
    }

    /**
     * Text between tags is appended, br adds a newline, an opening span records where a block
     * starts and its attributes, and the next closing span turns the text since then into a block.
     * Other tags only separate text; a second opening span before a closing one moves the recorded
     * start.
     */
    private void parseHtml(String html) {
        Matcher tag = TAG.matcher(html);
        int position = 0;
        int blockStart = -1;
        String blockAttributes = null;
        while (tag.find()) {
            // Line breaks in the source are layout, not content: one at either end of a run is
            // dropped and the others become spaces, before entities are unescaped.
            text.append(Strings.unescapeXml(html.substring(position, tag.start()).replaceAll("^\\r?\\n|\\r?\\n$", "").replaceAll("\\r?\\n", " "))
                    .replace("&nbsp;", " "));
            position = tag.end();
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            boolean closing = !tag.group(1).isEmpty();
            if (name.equals("br")) {
                text.append('\n');
            } else if (name.equals("span") && !closing) {
                blockStart = text.length();
                blockAttributes = tag.group(3);
            } else if (name.equals("span") && blockStart >= 0) {
                ITextBlock block = readBlock(blockAttributes, text.substring(blockStart));
                // An empty span or unrecognized attributes give no block; any text stays plain.
                if (block != null && text.length() > blockStart) {
                    textBlocks.add(new TextBlockItem(block, blockStart, text.length()));
                }
                blockStart = -1;
            }
        }
        text.append(Strings.unescapeXml(html.substring(position).replaceAll("^\\r?\\n|\\r?\\n$", "").replaceAll("\\r?\\n", " ")));
    }

    private static ITextBlock readBlock(String attributeText, String blockText) {
        String type = null;
        String domain = null;
        String id = null;
        Matcher attribute = ATTRIBUTE.matcher(attributeText);
        while (attribute.find()) {
            String value = Strings.unescapeXml(attribute.group(2));
            switch (attribute.group(1)) {
                case "data-type" -> type = value;
                case "data-domain" -> domain = value;
                case "data-id" -> id = value;
                default -> { }
            }
        }
        // An acronym id that is not a number yields no block rather than an error.
        if ("acronym".equals(type) && id != null) {
            try {
                return new AcronymTextBlock(domain, Integer.parseInt(id), blockText);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if ("placeholder".equals(type) && id != null) {
            return new PlaceholderTextBlock(id, blockText);
        }
        // A missing type or the type "text" yields null.
        return "custom".equals(type) ? new CustomAcronymTextBlock(blockText) : null;
    }

    /** Places an acronym reference at the first free occurrence of its text; false when there is none. */
    private boolean placeByText(TextBlockRef ref) {
        int acronymId;
        try {
            acronymId = Integer.parseInt(ref.getAcronymId());
        } catch (NumberFormatException e) {
            return false;
        }
        // Every provider is tried; only one whose domain id equals the reference's supplies text,
        // and the first free match found wins.
        for (IAcronymProvider provider : ServiceLookup.<IAcronymProvider>lookupAll(IAcronymProvider.class)) {
            String acronymText = provider.getDomainId().equals(ref.getDomainId())
                    ? provider.getText(acronymId, Locale.getDefault()) : null;
            if (Strings.isEmpty(acronymText)) {
                continue;
            }
            // Steps one character past each match so overlapping occurrences are tried too; in "AV
            // AV" with the first AV already a block, the reference is placed at 3.
            for (int at = text.indexOf(acronymText); at >= 0; at = text.indexOf(acronymText, at + 1)) {
                int from = at;
                int to = at + acronymText.length();
                if (textBlocks.stream().noneMatch(i -> i.getStartPosition() < to && i.getEndPosition() > from)) {
                    textBlocks.add(new TextBlockItem(new AcronymTextBlock(ref.getDomainId(), acronymId, acronymText),
                            from, to));
                    textBlocks.sort(Comparator.comparingInt(TextBlockItem::getStartPosition));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Newlines become br and carriage returns are dropped, matching how parseHtml reads line
     * breaks back.
     */
    private static String escape(String plain) {
        StringBuilder out = new StringBuilder(plain.length());
        for (char c : plain.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\n' -> out.append("<br>");
                case '\r' -> { }
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return text.toString();
    }
}

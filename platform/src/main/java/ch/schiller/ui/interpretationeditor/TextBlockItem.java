/*
 * Records where one inserted text block sits in a document's plain text. Only this package creates
 * an item or moves it, and shift keeps the range's length while the surrounding document edits the
 * text before it.
 */
package ch.schiller.ui.interpretationeditor;

import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;

/**
 * A text block placed in an {@link InterpretationDocument}: the block and the range of the document's plain
 * text it covers (start inclusive, end exclusive). The document moves the range as the text before it changes.
 */
public final class TextBlockItem {

    private final ITextBlock textBlock;
    private int startPosition;
    private int endPosition;

    TextBlockItem(ITextBlock textBlock, int startPosition, int endPosition) {
        this.textBlock = textBlock;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    public ITextBlock getTextBlock() {
        return textBlock;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    /**
     * Moves both ends by the same amount, so the covered length never changes. For example,
     * inserting 5 characters before a block at 10–14 gives 15–19, and deleting 3 characters before
     * it gives 7–11.
     */
    void shift(int delta) {
        startPosition += delta;
        endPosition += delta;
    }

    @Override
    public String toString() {
        return textBlock + "@" + startPosition + "-" + endPosition;
    }
}

/*
 * Lays out the latest interpretation into lines and draws them under a bold title and a
 * right-aligned validation note. The static layoutInterpretation translates the text and wraps it
 * first by character count, then by measured width in the plain body font. draw calls it and cuts
 * the result to maxLines, making the last kept line a translated pointer to the cover page. The
 * box height follows from the line count, and coverPage builds a wide, tall instance whose line
 * count fills its height.
 */
package ch.schiller.reporting.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.PdfGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.InterpretationTranslator;
import ch.schiller.reporting.helper.StringWrapper;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The latest interpretation of the recording in the upper right corner of the page, below a title with
 * its validation. What does not fit is printed on the cover page, which shows the whole text.
 */
public class InterpretationHeader extends AbstractReportComponent {

    /** Width of the interpretation column in millimetres. */
    public static final float WIDTH = 100f;

    private static final float FONT_SIZE = 8f;
    private static final float LEADING = 9.6f;
    private static final float TITLE_HEIGHT = 5f;
    private static final float TOP = 184f;

    private final int maxLines;
    private final int wrapLength;

    /** Seven lines of at most 100 characters. */
    public InterpretationHeader(ReportConfig config) {
        this(config, 7, 100);
    }

    public InterpretationHeader(ReportConfig config, int maxLinesPerColumn, int wrapLength) {
        // The box top stays at TOP whatever the line count, because relY is TOP minus the derived
        // height; more lines move only the bottom edge down.
        this(config, 170f, TOP - height(maxLinesPerColumn), WIDTH, height(maxLinesPerColumn), maxLinesPerColumn, wrapLength);
    }

    private InterpretationHeader(ReportConfig config, float relX, float relY, float width, float height, int maxLines, int wrapLength) {
        super(config, relX, relY, width, height);
        this.maxLines = maxLines;
        this.wrapLength = wrapLength;
    }

    /** The whole interpretation over the body of a cover page. */
    public static InterpretationHeader coverPage(ReportConfig config) {
        float height = 145f;
        // The line count is the number of leadings that fit below the title, (145 − 5) × MM / 9.6,
        // truncated to an int.
        return new InterpretationHeader(config, 0f, 0f, 270f, height,
                (int) ((height - TITLE_HEIGHT) * PdfGraphicsContext.MM / LEADING), 160);
    }

    private static float height(int lines) {
        // The title height plus one LEADING per line, divided by PdfGraphicsContext.MM to convert
        // it into the box's units.
        return TITLE_HEIGHT + lines * LEADING / PdfGraphicsContext.MM;
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // reportData must not be null here, unlike in the header components, because getRecording
        // is called on it directly.
        Interpretation interpretation = reportData.getRecording() == null ? null : reportData.getRecording().getLatestInterpretation();
        List<String> lines = layoutInterpretation(graphics, reportData, wrapLength, getWidth());
        if (lines.size() > maxLines) {
            // With too many lines, it keeps maxLines − 1 and appends the pointer line, so exactly
            // maxLines are drawn. For example, 9 lines with a maximum of 7 give 6 lines plus the
            // pointer. Math.max keeps a maxLines of 0 from failing, and the ArrayList copy keeps
            // add from writing through the subList view.
            lines = new ArrayList<>(lines.subList(0, Math.max(0, maxLines - 1)));
            lines.add(I18N.translate(InterpretationHeader.class, "InterpretationHeader.SeeCoverPage", getLocale()));
        }
        float top = getAbsY() + getHeight();
        graphics.beginText();
        graphics.setNonstrokingColor(Color.BLACK);
        graphics.setFont(EFontType.BOLD, 9);
        // The title and the validation note share one baseline 3.5 below the top, one at the left
        // edge and one at the right.
        graphics.setTextMatrix(getAbsX(), top - 3.5f);
        graphics.showText(I18N.translate(InterpretationHeader.class, "InterpretationHeader.Title", getLocale()));
        graphics.setFont(EFontType.PLAIN, 7);
        graphics.setTextMatrix(getAbsX() + getWidth(), top - 3.5f);
        graphics.showText(validation(interpretation), EReportAlign.RIGHT);
        graphics.setFont(EFontType.PLAIN, FONT_SIZE);
        graphics.setLeading(LEADING);
        // The body starts 2.5 below the title area, and each newLine moves down by LEADING.
        graphics.setTextMatrix(getAbsX(), top - TITLE_HEIGHT - 2.5f);
        for (String line : lines) {
            graphics.showText(line);
            graphics.newLine();
        }
        graphics.endText();
    }

    private String validation(Interpretation interpretation) {
        if (interpretation == null) {
            return "";
        }
        // A validated value of 0 prints the unconfirmed text. Any other value prints the
        // confirmer's name, or an empty name when none is recorded.
        if (interpretation.getValidated() == 0) {
            return I18N.translate(InterpretationHeader.class, "InterpretationHeader.Unconfirmed", getLocale());
        }
        String by = interpretation.getValidatedBy() == null ? "" : interpretation.getValidatedBy().getName();
        return I18N.translate(InterpretationHeader.class, "InterpretationHeader.ConfirmedBy", getLocale(), by == null ? "" : by);
    }

    /**
     * The lines of the latest interpretation in the report language: its paragraphs wrapped at wrapLength
     * characters, and lines still wider than the width broken at spaces.
     */
    public static List<String> layoutInterpretation(IGraphicsContext graphics, ReportData reportData, int wrapLength, float width)
            throws IOException {
        // Without a recording or interpretation the list is empty, so draw prints only the title.
        Interpretation interpretation = reportData.getRecording() == null ? null : reportData.getRecording().getLatestInterpretation();
        List<String> lines = new ArrayList<>();
        if (interpretation == null) {
            return lines;
        }
        // The language comes from the report data's config, because this static method has no
        // component locale to use.
        String text = InterpretationTranslator.translate(interpretation.getDocument(), reportData.getReportConfig().getLocale());
        for (String line : StringWrapper.splitAndWrapLongLines(text, wrapLength)) {
            String rest = line;
            // Each pass takes one line off the front of rest until the remainder fits the width.
            // That remainder is added last.
            while (graphics.getStringWidth(rest, EFontType.PLAIN, FONT_SIZE) > width) {
                int cut = rest.length() - 1;
                // Shortens the prefix one character at a time to the longest one that fits, but
                // never below 1. Every pass therefore removes at least one character, and the loop
                // ends.
                while (cut > 1 && graphics.getStringWidth(rest.substring(0, cut), EFontType.PLAIN, FONT_SIZE) > width) {
                    cut--;
                }
                // Breaks at the last space at or before cut so that words stay whole. For "abc
                // def" with "abc d" the longest fitting prefix, cut is 5 and the space is at 3,
                // which gives "abc" and leaves "def". With no space, or only one at index 0, the
                // word is split at cut.
                int space = rest.lastIndexOf(' ', cut);
                cut = space > 0 ? space : cut;
                lines.add(rest.substring(0, cut).stripTrailing());
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }
}

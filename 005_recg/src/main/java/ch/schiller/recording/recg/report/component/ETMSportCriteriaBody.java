/*
 * Draws a sport-criteria section: a title and description chosen by the latest interpretation's
 * category, then every criterion as a small checkbox with a bold title and a wrapped description.
 * Criteria are laid out column by column, filling the left column first and putting the rest in a
 * right column. Titles and descriptions come from the acronym provider's text-block map for the
 * configured locale, with XML escapes removed. A box is crossed when the interpretation's
 * alternate document references that criterion's acronym id. The order of the criteria array fixes
 * each criterion's position.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Strings;
import ch.schiller.ecg.dataprocessor.etm.sport.IEtmSportCriterion;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.StringWrapper;

import java.awt.Color;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ETMSportCriteriaBody extends AbstractReportComponent {
    /**
     * Supplies the locale-specific text-block maps; criteria ids are used as keys into them.
     */
    private final IAcronymProvider acronymProvider;
    /**
     * The constructor stores this array as given, and its length alone decides how many rows the
     * layout has.
     */
    private final IEtmSportCriterion[] criterias;

    public ETMSportCriteriaBody(final ReportConfig pConfig, final IAcronymProvider pAcronymProvider, final IEtmSportCriterion[] pCriterias) {
        super(pConfig, 0F, 0F, 270F, 150F);
        acronymProvider = pAcronymProvider;
        criterias = pCriterias;
    }

    @Override
    public void draw(final IGraphicsContext pContent, final ReportData pReportData) throws IOException {
        // Thermal printouts omit the border lines; the title and criteria are drawn either way.
        if (!getConfig().isThermalPrintout()) {
            drawTopBorder(pContent);
        }

        final Interpretation latestInterpretation = pReportData.getRecording().getLatestInterpretation();
        // Without a latest interpretation no title is drawn, but the criteria still appear, all
        // unchecked.
        if (latestInterpretation != null) {
            // Normal and Borderline get their own texts; every other category falls to default and
            // shows the abnormal title and text.
            switch (latestInterpretation.getCategory()) {
                case Normal:
                    drawTitle(pContent, I18N.translate(ETMSportCriteriaBody.class, "etmsport.normal.title", getConfig().getLocale()), I18N.translate(ETMSportCriteriaBody.class, "etmsport.normal.text", getConfig().getLocale()), 0, 145);
                    break;
                case Borderline:
                    drawTitle(pContent, I18N.translate(ETMSportCriteriaBody.class, "etmsport.borderline.title", getConfig().getLocale()), I18N.translate(ETMSportCriteriaBody.class, "etmsport.borderline.text", getConfig().getLocale()), 0, 145);
                    break;
                default:
                    drawTitle(pContent, I18N.translate(ETMSportCriteriaBody.class, "etmsport.abnormal.title", getConfig().getLocale()), I18N.translate(ETMSportCriteriaBody.class, "etmsport.abnormal.text", getConfig().getLocale()), 0, 145);
                    break;
            }
        }

        int rowNumber = 0;
        int xOffset = 5;
        int startOffsetY = 126;
        // maxRows is the rounded-up half of the criteria count: 5 criteria give 3 rows, and 6
        // criteria also give 3. With the 150 height and 3 rows, rowHeight is 150 / 3 - 2 = 48.
        final int maxRows = (criterias.length + 1) / 2;
        final int rowHeight = (int)(getHeight() / maxRows) - 2;

        for (IEtmSportCriterion criteria : criterias) {
            // When the left column is full, rows restart at the top of a second column at x 140.
            // With 5 criteria, indices 0 to 2 go left and 3 and 4 go right.
            if (rowNumber >= maxRows) {
                rowNumber = 0;
                xOffset = 140;
            }

            // Rows go down from 126: with a rowHeight of 48, the rows land at 126, 78 and 30.
            final int yOffset = startOffsetY - (rowNumber * rowHeight);
            final String criteriaTitle = Strings.unescapeXml(acronymProvider.getTextBlockMap(getConfig().getLocale()).get(criteria.getAcronymId()));
            final String criteriaDescription = Strings.unescapeXml(acronymProvider.getTextBlockMap(getConfig().getLocale()).get(criteria.getDescriptionId()));
            drawCriteria(pContent, criteriaTitle, criteriaDescription, xOffset, yOffset, isCriteriaActive(latestInterpretation, criteria));
            rowNumber++;
        }
    }

    /**
     * Strokes one horizontal line along the top edge and one along the bottom edge, both in a
     * single stroke.
     */
    private void drawTopBorder(final IGraphicsContext pContent) throws IOException {
        pContent.setLineWidth(0.5F);
        pContent.setStrokingColor(Color.BLACK);
        pContent.setLineCapStyle(0); // Butt line cap
        pContent.setLineJoinStyle(0); // Miter line join

        pContent.moveTo(getAbsX(), getAbsY() + getHeight());
        pContent.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());
        pContent.moveTo(getAbsX(), getAbsY());
        pContent.lineTo(getAbsX() + getWidth(), getAbsY());
        pContent.stroke();
    }

    /**
     * The text matrix is reset to the component origin and then offset by pX, pY. The header is
     * bold 9 pt and limited to 270 units. The leading is switched to 9.6 before the two newLine
     * calls, so the description starts 19.2 below the header. The description is plain 8 pt,
     * wrapped at 200 characters.
     */
    private void drawTitle(final IGraphicsContext pContent, final String pHeader, final String pDescription, final int pX, final int pY) throws IOException {
        pContent.beginText();
        pContent.setNonstrokingColor(Color.BLACK);
        pContent.setTextMatrix(getAbsX(), getAbsY());
        pContent.setLeading(10.8F);
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 9);
        pContent.newLineAtOffset(pX, pY);
        pContent.showText(pHeader, 270f);
        pContent.setLeading(9.6F);
        pContent.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        pContent.newLine();
        pContent.newLine();

        final List<String> descriptionLines = StringWrapper.splitAndWrapLongLines(pDescription, 200);
        for (String descLine : descriptionLines) {
            pContent.showText(descLine, 270f);
            pContent.newLine();
        }

        pContent.endText();
    }

    /**
     * Compares each text-block reference's acronym id with String.valueOf of the criterion's
     * acronym id, so the match is done on strings. A null interpretation or alternate document
     * yields an empty set and therefore false.
     */
    private boolean isCriteriaActive(final Interpretation pInterpretation, final IEtmSportCriterion pCriteria) {
        final Set<TextBlockRef> textBlockRefs = pInterpretation != null && pInterpretation.getAlternateDocument() != null ? pInterpretation.getAlternateDocument().getTextBlockRefs() : Collections.emptySet();
        return textBlockRefs.stream().anyMatch(ref -> Objects.equals(ref.getAcronymId(), String.valueOf(pCriteria.getAcronymId())));
    }

    /**
     * Draws a 3 by 3 box with round caps and joins at pX, half a unit below pY. If pChecked is
     * set, both diagonals are added to form an X, and everything is stroked at once. The header is
     * then written in bold 8 pt at pX + 7, limited to 120 units. The description follows in plain
     * 8 pt, wrapped at 93 characters, with a leading of 9.6.
     */
    private void drawCriteria(final IGraphicsContext pContent, final String pHeader, final String pDescription, final int pX, final int pY, final boolean pChecked) throws IOException {
        pContent.setLineWidth(0.5F);
        pContent.setStrokingColor(Color.BLACK);
        pContent.setLineCapStyle(1); // Round cap
        pContent.setLineJoinStyle(1); // Round line join

        // The half-unit drop sets the box slightly lower against the text at pY.
        final float yOffset = pY - 0.5f;
        pContent.moveTo(getAbsX() + pX, getAbsY() + yOffset);
        pContent.lineTo(getAbsX() + pX + 3, getAbsY() + yOffset);
        pContent.lineTo(getAbsX() + pX + 3, getAbsY() + yOffset + 3);
        pContent.lineTo(getAbsX() + pX, getAbsY() + yOffset + 3);
        pContent.lineTo(getAbsX() + pX, getAbsY() + yOffset);
        // The crossing lines are added to the same path as the box, so the one stroke call below
        // draws both.
        if (pChecked) {
            pContent.moveTo(getAbsX() + pX, getAbsY() + yOffset);
            pContent.lineTo(getAbsX() + pX + 3, getAbsY() + yOffset + 3);
            pContent.moveTo(getAbsX() + pX + 3, getAbsY() + yOffset);
            pContent.lineTo(getAbsX() + pX, getAbsY() + yOffset + 3);
        }
        pContent.stroke();

        pContent.beginText();
        pContent.setNonstrokingColor(Color.BLACK);
        pContent.setTextMatrix(getAbsX(), getAbsY());
        pContent.setLeading(9.6F);
        pContent.setFont(IGraphicsContext.EFontType.BOLD, 8);
        pContent.newLineAtOffset(pX + 7, pY);
        pContent.showText(pHeader, 120f);
        pContent.newLine();
        pContent.setFont(IGraphicsContext.EFontType.PLAIN, 8);

        final List<String> descriptionLines = StringWrapper.splitAndWrapLongLines(pDescription, 93);
        for (String descLine : descriptionLines) {
            pContent.showText(descLine);
            pContent.newLine();
        }

        pContent.endText();
    }
}

/*
 * Draws one page of the compression report: a table of per-cycle figures on the left and, 145
 * units to the right, a timeline where each row is one minute of the recording and each page holds
 * 45 rows. pageIdx selects the page, and every drawing step filters cycles, bars or shocks against
 * that page's 45-minute window in recording-relative milliseconds. draw runs the table first and
 * then the timeline. The timeline rebuilds the shared rectangle list from the model's cycles on
 * every call and uses the shock icon that draw loads first.
 */
package ch.schiller.recording.rescue.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.recording.rescue.analyze.AedInterval;
import ch.schiller.recording.rescue.analyze.CCInterval;
import ch.schiller.recording.rescue.analyze.ICCCycle;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.analyze.Interval;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.helper.TableColumnPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class CPRBody extends AbstractReportComponent {
    private static final String PADDED_SUFFIX = ".";
    private static final int TOTAL_WIDTH = 125;

    /**
     * Horizontal space kept for the minute label at the left of every timeline row; all bar, tick
     * and icon x positions add it.
     */
    private static final int LINE_TIME_WIDTH = 13;

    //height of one CPR rectangle line
    private static final float LINE_HEIGHT = 3.4f;

    /**
     * One timeline row spans one minute in milliseconds; a page spans 45 of them, so page n covers
     * [n * 2700000, (n + 1) * 2700000).
     */
    private static final int LINE_DURATION = 60 * 1000;

    /**
     * Refilled by buildRectangles on each timeline draw and then filtered per page, so it only
     * holds bars from the latest call.
     */
    private final List<CCRectangle> rectangles = new ArrayList<>();
    /**
     * Zero-based page number used by every isOnPage test and every row calculation.
     */
    private final int pageIdx;

    /**
     * Loaded at the start of draw; drawShocks relies on it being set by then.
     */
    private BufferedImage shockIcon;

    public CPRBody(ReportConfig reportConfig, int pageIdx) {
        // Fixed component size of 270 by 160 at offset 0,0.
        super(reportConfig, 0, 0, 270, 160);

        this.pageIdx = pageIdx;
    }

    @Override
    public void draw(IGraphicsContext g, ReportData reportData) throws IOException {
        // Reads the icon anew on every draw, before any drawing step that needs it.
        loadShockIcon();

        g.setLineWidth(0.5f);
        g.setStrokingColor(Color.BLACK);
        g.setLineCapStyle(0);
        g.setLineJoinStyle(0);

        //Horizontal lines
        g.moveTo(getAbsX(), getAbsY() + getHeight());
        g.lineTo(getAbsX() + getWidth(), getAbsY() + getHeight());

        g.moveTo(getAbsX(), getAbsY());
        g.lineTo(getAbsX() + getWidth(), getAbsY());

        g.stroke();

        // The report data must carry an IRescueReportModel, otherwise the cast fails with a
        // ClassCastException.
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();

        drawCPRList(g, recordingData);

        // 145 is the x offset from the component's left edge at which the timeline starts, to the
        // right of the table.
        drawCPRView(g, recordingData, 145);
    }


    /**
     * Draws the CC cycle table
     */
    private void drawCPRList(IGraphicsContext g, IRescueReportModel recordingData) throws IOException {
        // Column offsets are advanced through this object between showText calls; reset returns to
        // the first column for each new row.
        TableColumnPosition tableColumnPosition = new TableColumnPosition(g);

        g.beginText();
        g.setNonstrokingColor(Color.BLACK);
        g.setTextMatrix(getAbsX(), getAbsY());
        g.setLeading(8 * 1.2f);
        g.setFont(IGraphicsContext.EFontType.BOLD, 8);
        // The first baseline sits 5 units below the top edge; later rows move down by the 9.6
        // leading.
        g.newLineAtOffset(0, getHeight() - 5);

        //Column titles
        g.showText("#");
        tableColumnPosition.incrementPosition(10);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Time", getConfig().getLocale()));
        tableColumnPosition.incrementPosition(20);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Duration", getConfig().getLocale()));
        tableColumnPosition.incrementPosition(30);

        // From the shock column on, headers are right-aligned in 15-wide cells with PADDED_SUFFIX,
        // matching the right-aligned values below.
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Shocks", getConfig().getLocale()), EReportAlign.RIGHT, 15, PADDED_SUFFIX);
        tableColumnPosition.incrementPosition(15);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Comp", getConfig().getLocale()), EReportAlign.RIGHT, 15, PADDED_SUFFIX);
        tableColumnPosition.incrementPosition(15);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.NoComp", getConfig().getLocale()), EReportAlign.RIGHT, 15, PADDED_SUFFIX);
        tableColumnPosition.incrementPosition(15);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.AdequateRecoil", getConfig().getLocale()), EReportAlign.RIGHT, 15, PADDED_SUFFIX);
        tableColumnPosition.incrementPosition(15);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.CompRate", getConfig().getLocale()), EReportAlign.RIGHT, 15, PADDED_SUFFIX);
        tableColumnPosition.incrementPosition(15);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Depth", getConfig().getLocale()), EReportAlign.RIGHT, 15, PADDED_SUFFIX);

        g.newLine();
        tableColumnPosition.reset();
        // The # column has no unit, so the unit row starts in the time column.
        tableColumnPosition.incrementPosition(10);

        //Column units
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Time.Unit", getConfig().getLocale()));
        tableColumnPosition.incrementPosition(20);

        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Duration.Unit", getConfig().getLocale()));
        tableColumnPosition.incrementPosition(30);

        // The shock column has no unit either, so the position moves past it before the
        // compression unit is printed.
        tableColumnPosition.incrementPosition(15);
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Comp.Unit", getConfig().getLocale()), EReportAlign.RIGHT);

        tableColumnPosition.incrementPosition(15);
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.NoComp.Unit", getConfig().getLocale()), EReportAlign.RIGHT);

        tableColumnPosition.incrementPosition(15);
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.AdequateRecoil.Unit", getConfig().getLocale()), EReportAlign.RIGHT);

        tableColumnPosition.incrementPosition(15);
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.CompRate.Unit", getConfig().getLocale()), EReportAlign.RIGHT);

        tableColumnPosition.incrementPosition(15);
        g.showText(I18N.translate(CPRBody.class, "CPRList.column.Depth.Unit", getConfig().getLocale()), EReportAlign.RIGHT);
        g.newLine();

        //Cycle entries
        g.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        // Cycles come in model order; a cycle that only partly falls on this page is still listed
        // here.
        for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
            if (!isOnPage(cycle)) {
                continue;
            }

            // The unit row already ended with newLine, so this leaves one empty line before the
            // first entry and then gives one row per cycle.
            g.newLine();
            tableColumnPosition.reset();

            //Number
            g.showText(String.valueOf(cycle.getIndex()));
            tableColumnPosition.incrementPosition(10);

            //time
            g.showText(getConfig().formatTime(cycle.getAbsoluteStartTime()));
            tableColumnPosition.incrementPosition(20);

            //Duration
            g.showText(getConfig().formatDuration(cycle.getDuration()));
            tableColumnPosition.incrementPosition(30);

            //shock times
            g.showText(String.valueOf(cycle.getShockDeliveredCount()), EReportAlign.RIGHT);

            //Compression
            tableColumnPosition.incrementPosition(15);
            g.showText(String.valueOf(cycle.getCompressionFactor()), EReportAlign.RIGHT);

            //No compression
            tableColumnPosition.incrementPosition(15);
            g.showText(String.valueOf(cycle.getNoCompressionFactor()), EReportAlign.RIGHT);

            //Adequate recoil
            tableColumnPosition.incrementPosition(15);
            // An empty optional leaves the cell blank; the position was already advanced, so later
            // columns stay aligned.
            if (cycle.getRecoilOkFactor().isPresent()) {
                g.showText(String.valueOf(cycle.getRecoilOkFactor().getAsInt()), EReportAlign.RIGHT);
            }

            //Compression Rate
            tableColumnPosition.incrementPosition(15);
            if (cycle.getCompressionRate().isPresent()) {
                g.showText(String.valueOf(cycle.getCompressionRate().getAsInt()), EReportAlign.RIGHT);
            }

            //Compression depth
            tableColumnPosition.incrementPosition(15);
            if (cycle.getCompressionDepth().isPresent()) {
                g.showText(String.valueOf(cycle.getCompressionDepth().getAsInt()), EReportAlign.RIGHT);
            }
        }

        g.endText();
    }

    /**
     * A cycle belongs to the page if it starts inside the window, or if it ends at or after the
     * window start while starting before the window end. On page 1, with window [2700000,
     * 5400000), a cycle from 2690000 to 2710000 matches the second test, and one ending exactly at
     * 2700000 also counts.
     */
    private boolean isOnPage(ICCCycle ccCycle) {
        if (ccCycle.getStartTime() >= pageIdx * LINE_DURATION * 45 && ccCycle.getStartTime() < (pageIdx + 1) * LINE_DURATION * 45) {
            return true;
        }

        if (ccCycle.getEndTime() >= pageIdx * LINE_DURATION * 45 && ccCycle.getStartTime() < (pageIdx + 1) * LINE_DURATION * 45) {
            return true;
        }

        if (ccCycle.getStartTime() < pageIdx * LINE_DURATION * 45 && ccCycle.getEndTime() > (pageIdx + 1) * LINE_DURATION * 45) {
            return true;
        }

        return false;
    }
    /**
     * A bar must start and end inside the window, with the end exclusive. Because bars never cross
     * a minute and pages are whole minutes, every bar passes for exactly one page.
     */
    private boolean isOnPage(CCRectangle ccRectangle) {
        if (ccRectangle.getStartTime() >= pageIdx * LINE_DURATION * 45 && ccRectangle.getStartTime() < (pageIdx + 1) * LINE_DURATION * 45) {
            if (ccRectangle.getEndTime() > pageIdx * LINE_DURATION * 45 && ccRectangle.getEndTime() <= (pageIdx + 1) * LINE_DURATION * 45) {
                return true;
            }
        }

        return false;
    }

    /**
     * Half-open window: a shock at exactly (pageIdx + 1) * 2700000 belongs to the next page.
     */
    private boolean isOnPage(int timestamp) {
        if (timestamp >= pageIdx * LINE_DURATION * 45 && timestamp < (pageIdx + 1) * LINE_DURATION * 45) {
            return true;
        }

        return false;
    }

    /**
     * Order decides overlap: bars are filled before the tick lines and labels so those stay
     * visible, and shock icons are drawn last, on top.
     */
    private void drawCPRView(IGraphicsContext g, IRescueReportModel recordingData, float xOffset) throws IOException {
        drawTimeLinesLabel(g, recordingData, xOffset);
        drawRectangles(g, recordingData, xOffset);
        drawVerticalLineTextLabels(g, xOffset);
        drawVerticalTimeLines(g, recordingData, xOffset);
        drawCycleLabels(g, recordingData, xOffset);
        drawShocks(g, recordingData, xOffset);
    }

    /**
     * Draws the time labels: 09:00, 09:01, 09:02, ...
     */
    private void drawTimeLinesLabel(IGraphicsContext g, IRescueReportModel recordingData, float xOffset) throws IOException {

        // Same 9.6 leading as the table text.
        float lineHeight = 8 * 1.2f;
        g.beginText();
        g.setNonstrokingColor(Color.BLACK);
        g.setTextMatrix(getAbsX() + xOffset, getAbsY());
        g.setLeading(lineHeight);
        g.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        g.newLineAtOffset(0, getHeight() - LINE_HEIGHT);
        // Moves down once more, so the first time label sits one line below the row used for the
        // +15s labels.
        g.newLine();

        // Walks the absolute minute indexes of this page up to the recording's row count; for a
        // 100-minute recording, page 2 prints the start time plus 90 to 99 minutes.
        for (int i = pageIdx * 45; i < getCCLineCount(recordingData) && i < (pageIdx + 1) * 45; i++) {
            ZonedDateTime time = recordingData.getRecording().getStartTime().plusMinutes(i);
            g.showText(getConfig().formatTime(time));
            g.newLine();
        }

        g.endText();
    }

    private void drawRectangles(IGraphicsContext g, IRescueReportModel recordingData, float xOffset) throws IOException {
        // Rebuilds the bars of the whole recording, then the loop keeps only those on this page.
        buildRectangles(recordingData);

        for (CCRectangle rectangle : rectangles) {
            if (!isOnPage(rectangle)) {
                continue;
            }

            // The offset within the minute is converted to mm: a bar starting at 2725000 on page 1
            // gives 2725000 % 2700000 % 60000 = 25000 ms, which is about 46.7 mm right of the
            // label column.
            float x = (float) (getAbsX() + xOffset + LINE_TIME_WIDTH + rectangle.getStartTime() % (LINE_DURATION * 45) % LINE_DURATION * getMmPerMs());
            // Row on the page counted from the top, with 2 added so row 0 sits below the +15s
            // labels: minute 47 gives row 2 and y = top - 4 * 3.4 = top - 13.6.
            float y = getAbsY() + getHeight() - ((rectangle.getLineIndex() % 45) + 2) * LINE_HEIGHT;
            float width = (float) (rectangle.getDuration() * getMmPerMs());
            // 2.4 of the 3.4 row height, leaving a 1.0 gap between rows; shock icons use the same
            // height.
            float height = 2.4f;

            g.setNonstrokingColor(rectangle.getColor());
            g.addRect(x, y, width, height);
            g.fill();
        }
    }

    /**
     * Draws the labels: +15s, +30s, +45s
     */
    private void drawVerticalLineTextLabels(IGraphicsContext g, float xOffset) throws IOException {
        g.beginText();
        g.setNonstrokingColor(Color.BLACK);

        //Present +15, +30, +45 labels
        for (int i = 15; i < LINE_DURATION / 1000; i += 15) {
            float x = (float) (getAbsX() + xOffset + LINE_TIME_WIDTH + i * 1000 * getMmPerMs());
            float y = getAbsY() + getHeight() - LINE_HEIGHT;
            g.setTextMatrix(x, y);
            g.showText("+" + i + "s", EReportAlign.CENTER);
        }

        g.endText();
    }

    private void drawVerticalTimeLines(IGraphicsContext g, IRescueReportModel recordingData, float xOffset) throws IOException {
        // Rows on this page, capped at 45; the last page usually has fewer.
        int lines = getCCLineCount(recordingData) - pageIdx * 45;
        lines = Math.min(45, lines);

        float startY = getAbsY() + getHeight() - LINE_HEIGHT;

        //Draw vertical lines every 5 seconds
        for (int i = 5; i < LINE_DURATION / 1000; i += 5) {

            //Print black vertical lines at 15, 30, 45 seconds
            //Print grey vertical lines at the other 5 second marks
            g.setStrokingColor((i % 15 == 0) ? Color.BLACK : Color.GRAY);
            float x = (float) (getAbsX() + xOffset + LINE_TIME_WIDTH + i * 1000 * getMmPerMs());
            // Lines reach one row below the last drawn row: with 45 rows they end 46 * 3.4 = 156.4
            // below the top.
            float endY = getAbsY() + getHeight() - lines * LINE_HEIGHT - LINE_HEIGHT;

            g.moveTo(x, startY);
            g.lineTo(x, endY);
            g.stroke();
        }
    }

    /**
     * Draws the cycle indices #1, #2, #3 ...
     */
    private void drawCycleLabels(IGraphicsContext g, IRescueReportModel recordingData, float xOffset) throws IOException {
        g.beginText();
        g.setNonstrokingColor(Color.BLACK);

        for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
            // Only cycles starting on this page get a label, placed at the cycle start on its row;
            // a cycle continuing from the previous page is not labelled again.
            if (cycle.getStartTime() >= pageIdx * LINE_DURATION * 45 && cycle.getStartTime() < (pageIdx + 1) * LINE_DURATION * 45) {
                int lineIndex = (cycle.getStartTime() % (LINE_DURATION * 45)) / LINE_DURATION;
                float x = (float) (getAbsX() + xOffset + LINE_TIME_WIDTH + cycle.getStartTime() % LINE_DURATION * getMmPerMs());
                float y = getAbsY() + getHeight() - (lineIndex + 2) * LINE_HEIGHT;
                g.setTextMatrix(x, y);
                g.showText("#" + cycle.getIndex());
            }
        }

        g.endText();
    }

    private void drawShocks(IGraphicsContext g, IRescueReportModel recordingData, float xOffset) throws IOException {
        for (ICCCycle ccCycle : recordingData.getCCIntervention().getCCCycles()) {
            for (ShockEvent shockEvent : ccCycle.getShockEvents()) {
                if (!isOnPage(shockEvent.getTimestamp())) {
                    continue;
                }

                // Milliseconds within the shock's minute, which set its x position.
                int shockTime = shockEvent.getTimestamp() % LINE_DURATION;

                //Line of the shock on this page
                int lineIndex = (shockEvent.getTimestamp() % (LINE_DURATION * 45)) / LINE_DURATION;

                float x = (float) (getAbsX() + xOffset + LINE_TIME_WIDTH + shockTime * getMmPerMs());
                float y = getAbsY() + getHeight() - (lineIndex + 2) * LINE_HEIGHT;
                // Icon scaled to the 2.4 bar height and centred on the shock time.
                g.drawImageScaleHeight(shockIcon, x, y, 2.4f, EReportAlign.CENTER);
            }
        }
    }

    //Horizontal scale of a CPR line in mm per ms
    private double getMmPerMs() {
        // One row is 112 mm wide: 112 / 60000 ms = 0.0018666...
        return 0.0018666666666666666;
    }

    private int getCCLineCount(IRescueReportModel recordingData) {
        // Rounds partial minutes up: 61.5 minutes gives 62 rows, exactly 60 gives 60, and a zero
        // duration gives none.
        return (int) Math.ceil(recordingData.getTotalDuration().toMillis() / 1000. / 60.);
    }

    /**
     * Builds the rectangles
     *
     * @param recordingData Report data
     */
    private void buildRectangles(IRescueReportModel recordingData) {
        // Clearing stops repeated draws from piling up bars. Bars are drawn in list order, so the
        // grey cycle background goes first, and the analysis, electrode-off and
        // compression-quality bars are painted over it.
        rectangles.clear();
        buildNoCompressionRectangles(recordingData);
        buildAnalyzePhaseRectangles(recordingData);
        buildElectrodeDisconnectedRectangles(recordingData);
        buildCCRectangles(recordingData);
    }

    private void buildNoCompressionRectangles(IRescueReportModel recordingData) {
        for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
            buildRectangles(recordingData, ECCRectangleType.None, cycle);
        }
    }

    private void buildAnalyzePhaseRectangles(IRescueReportModel recordingData) {
        for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
            if (!cycle.getAnalyzeInterval().isPresent()) {
                continue;
            }

            buildRectangles(recordingData, ECCRectangleType.Analysis, cycle.getAnalyzeInterval().get());
        }
    }

    /**
     * Builds the rectangles for the electrode disconnected intervals
     */
    private void buildElectrodeDisconnectedRectangles(IRescueReportModel recordingData) {
        for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
            for (AedInterval aedEvent : cycle.getElectrodeDisconnectedIntervals()) {
                buildRectangles(recordingData, ECCRectangleType.ElectrodeDisconnected, aedEvent);
            }
        }
    }

    private void buildCCRectangles(IRescueReportModel recordingData) {
        for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
            for (CCInterval ccInterval : cycle.getCCIntervals()) {
                if (ccInterval.isAdequateCC()) {
                    buildRectangles(recordingData, ECCRectangleType.Adequate, ccInterval);
                } else if (ccInterval.isInaccurateCC()) {
                    buildRectangles(recordingData, ECCRectangleType.Inaccurate, ccInterval);
                } else if (ccInterval.isBadCC()) {
                    buildRectangles(recordingData, ECCRectangleType.Bad, ccInterval);
                } else {
                    // Any interval that is neither adequate, inaccurate nor bad aborts the whole
                    // draw.
                    throw new IllegalStateException("CC Interval must be either good/bad or inaccurate");
                }
            }
        }
    }

    /**
     * Splits an interval at minute borders into one bar per row it touches. An interval from 50000
     * to 130000 yields 50000-60000 on row 0, 60000-120000 on row 1 and 120000-130000 on row 2.
     * Clipping the end to the row end keeps each bar within CCRectangle's same-minute rule, and
     * parts beyond the last row are dropped.
     */
    private void buildRectangles(IRescueReportModel recordingData, ECCRectangleType type, Interval interval) {
        for (int i = 0; i < getCCLineCount(recordingData); i++) {
            int lineStartTime = i * LINE_DURATION;
            int lineEndTime = (i + 1) * LINE_DURATION;

            // Strict overlap test: an interval that only touches a row border at its start or end
            // adds nothing to that row.
            if (!(interval.getStartTime() < lineEndTime && interval.getEndTime() > lineStartTime)) {
                continue;
            }

            int startTime;
            int endTime;

            //limit the rectangle to the lines start time/end time
            if (interval.getStartTime() > lineStartTime) {
                startTime = interval.getStartTime();
            } else {
                startTime = lineStartTime;
            }

            if (interval.getEndTime() > lineEndTime) {
                endTime = lineEndTime;
            } else {
                endTime = interval.getEndTime();
            }

            CCRectangle rectangle = new CCRectangle(startTime, endTime, type);
            rectangles.add(rectangle);
        }
    }

    private void loadShockIcon() throws IOException {
        try (InputStream inputStream = CPRBody.class.getClassLoader().getResourceAsStream("ch/schiller/recording/rescue/report/component/shock.png")) {
            BufferedImage icon = ImageIO.read(inputStream);

            //Convert to TYPE_4BYTE_ABGR
            BufferedImage image = new BufferedImage(icon.getWidth(), icon.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = image.createGraphics();
            g.drawRenderedImage(icon, null);
            shockIcon = image;
        }
    }
}

/*
 * Renders a vectorcardiogram panel for a resting ECG report. draw derives X, Y and Z signals once
 * from the first 10-second average, then uses them for everything else. It prints the category,
 * scale and filter labels, an optional table of loop measurements, three average traces and three
 * planar loop charts (X against Z, X against Y, Z against Y). Each chart draws its axes and then
 * traces the QRS, T and P segments between their markers. All placement is at fixed offsets from
 * getAbsX/getAbsY, and loop amplitudes are scaled by the Y scale of averageScale.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.dataprocessor.vcg.VcgParameter;
import ch.schiller.recording.recg.VectorUtils;
import ch.schiller.recording.recg.report.IRestingEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Shows vector loops of P, QRS and T waves.
 */
public final class VectorLoops extends AbstractRhythm {
    /**
     * The same colour is used for the P loop in every chart and for the P block title in the
     * measurement table, so a loop and its values can be matched by colour; the T and QRS
     * constants below are paired the same way.
     */
    private final static Color COLOR_LOOP_P = new Color(0x00, 0x99, 0x33);
    private final static Color COLOR_LOOP_T = Color.RED;
    private final static Color COLOR_LOOP_QRS = Color.BLACK;
    /**
     * Used only for the title of the max-vector block in the table; no loop is drawn in this
     * colour.
     */
    private final static Color COLOR_MAX_VECTOR = Color.BLACK;
    /**
     * Drives the scale symbol and label, the three average traces, and the conversion of loop
     * amplitudes into drawing units via getYScale.
     */
    private final WaveScale averageScale;
    /**
     * When false, drawMeasurements is skipped entirely, so no VcgParameter is computed and the
     * table area stays unpainted.
     */
    private final boolean measurementTableEnabled;


    /**
     * One row of a measurement block: a translated label, a number printed with at most three
     * decimals, and a unit string appended after a space.
     */
    private class BlockValue {
        private final String label;
        private final float value;
        private final String unit;

        public BlockValue(final String label, final float value, final String unit) {
            this.label = label;
            this.value = value;
            this.unit = unit;
        }
    }

    /**
     * Initializes the report component with the given configuration.
     * Allows also to specify the scale of the average segments.
     *
     * @param config                    Report configuration.
     * @param averageScale              Scale of average segments.
     * @param measurementTableEnabled   True, if table for measurements shall be printed.
     */
    public VectorLoops(final ReportConfig config, final WaveScale averageScale, final boolean measurementTableEnabled) {
        // The base class keeps the config, and drawCurve and drawMeasurements read line width,
        // locale and the thermal-printout flag from it.
        super(config);

        this.averageScale = averageScale;
        this.measurementTableEnabled = measurementTableEnabled;
    }

    /**
     * The filter text is read from the filtered 10-second rhythm list rather than from the average
     * used for the loops. The table is drawn before the averages and charts, so its white
     * background does not cover them. The table area (x from 170) lies right of the horizontal
     * chart, which starts at x 70 and is 95 wide.
     */
    @Override
    public void draw(final IGraphicsContext gfx, final ReportData reportData) throws IOException {
        // The report data must carry an IRestingEcgReportModel; any other recording type fails
        // with a ClassCastException here.
        final IRestingEcgReportModel restingEcgData = (IRestingEcgReportModel) reportData.getRecordingData();

        // Calculate derived signals
        final IImmutableSampleList2D derivedSignals = VectorUtils.calculateDerivedSignals(restingEcgData.getAverage10sSampleList(0));

        // Get X, Y and Z signals
        final ISampleList samplesX = derivedSignals.getSampleList(derivedSignals.getMetaData().getSignal(0));
        // Signals are picked by position in the derived metadata: index 0 is used as X, 1 as Y and
        // 2 as Z, both for the average traces and the chart axes.
        final ISampleList samplesY = derivedSignals.getSampleList(derivedSignals.getMetaData().getSignal(1));
        final ISampleList samplesZ = derivedSignals.getSampleList(derivedSignals.getMetaData().getSignal(2));

        // Print category
        drawCategoryLabel(gfx, restingEcgData.getRecording().getCategory());

        // Print scale
        drawScaleSymbol(gfx, 0.0f, getHeight() / 2.0f, this.averageScale.getMillimeterPerSecond() / 10.0f,
                this.averageScale.getYScale());
        // The symbol width passed above is millimetres per second divided by ten, so 25 mm/s gives
        // 2.5, and the symbol sits at half the component height.
        drawScaleLabel(gfx, 5.0f, 2.0f, this.averageScale.toDisplayString(getLocale()));

        // Show filter
        drawFilterLabel(gfx, 2.0f,
                restingEcgData.getFilteredRhythm10sSampleList(0).getMetaData().getFilterAsDisplayText(false,
                        getConfig().getLocale()));

        // VcgParameter is built from the same derived signals that the charts plot, so the table
        // values and the drawn loops come from one data set.
        if (measurementTableEnabled) {
            drawMeasurements(gfx, derivedSignals);
        }

        // Draw averages of X, Y and Z
        drawAverages(gfx, samplesX, samplesY, samplesZ);

        // Draw vector loops for XZ, XY and ZY
        drawChart(gfx, getAbsX() + 70.0f, getAbsY() + 80.0f, 95.0f, 65.0f, 25.0f, 25.0f,
                I18N.translate(VectorLoops.class, "vectorloops.coordinate.horizontal.text", getConfig().getLocale()),
                samplesX, samplesZ, false);
        // Frontal chart: invertV is true, so positive Y values are plotted downward and the
        // vertical arrow points down. relY 35 puts the origin 35 units above the bottom of the
        // 65-high box, against 25 for the horizontal chart.
        drawChart(gfx, getAbsX() + 70.0f, getAbsY() + 10.0f, 95.0f, 65.0f, 25.0f, 35.0f,
                I18N.translate(VectorLoops.class, "vectorloops.coordinate.frontal.text", getConfig().getLocale()),
                samplesX, samplesY, true);
        // Left sagittal chart, to the right of the frontal one: Z is on the horizontal axis and Y
        // on the inverted vertical axis.
        drawChart(gfx, getAbsX() + 170.0f, getAbsY() + 10.0f, 95.0f, 65.0f, 25.0f, 35.0f,
                I18N.translate(VectorLoops.class, "vectorloops.coordinate.leftsaggital.text", getConfig().getLocale()),
                samplesZ, samplesY, true);
    }

    /**
     * Stacks the X, Y and Z averages in three equal bands and draws each at its band centre, with
     * X at the largest y offset. Example: with height 150, each band is 46.67, so the baselines
     * are at 121.67 (X), 75 (Y) and 28.33 (Z).
     */
    private void drawAverages(final IGraphicsContext context, final ISampleList samplesX, final ISampleList samplesY,
                              final ISampleList samplesZ) throws IOException {
        // Five units are kept free at each end of the height, which is why 10 is subtracted before
        // dividing into three.
        final float leadSectionHeight = (getHeight() - 10.0f) / 3.0f;

        // Draw averages
        drawLeadWithLabelAndMarkers(context, AVERAGE_MARKER, samplesX,
                0.0f, 1.0f, 10.0f, getHeight() - 5.0f - leadSectionHeight / 2,
                new RhythmConfig(this.averageScale));
        drawLeadWithLabelAndMarkers(context, AVERAGE_MARKER, samplesY,
                0.0f, 1.0f, 10.0f, getHeight() - 5.0f - (leadSectionHeight + leadSectionHeight / 2),
                new RhythmConfig(this.averageScale));
        drawLeadWithLabelAndMarkers(context, AVERAGE_MARKER, samplesZ,
                0.0f, 1.0f, 10.0f, getHeight() - 5.0f - (2.0f * leadSectionHeight + leadSectionHeight / 2),
                new RhythmConfig(this.averageScale));
    }

    /**
     * (borderX, borderY) is the lower-left corner of a borderWidth by borderHeight box, and (relX,
     * relY) is the origin inside it. Loops are drawn QRS first (QRS onset to offset), then T (QRS
     * offset to T offset), then P, so later loops overlap earlier ones.
     */
    private void drawChart(final IGraphicsContext gfx, final float borderX, final float borderY,
                           final float borderWidth, final float borderHeight, final float relX, final float relY,
                           final String title, final ISampleList sampleListH, final ISampleList sampleListV,
                           final boolean invertV) throws IOException {
        // Colours are reset because the previous chart's drawCurve left the stroking colour set to
        // a loop colour.
        gfx.setNonstrokingColor(Color.BLACK);
        gfx.setStrokingColor(Color.BLACK);

        // Draw label
        gfx.beginText();
        // The title is anchored at the box's top-right corner, 3 below the top edge, and aligned
        // right so it ends at the border.
        gfx.setTextMatrix(borderX, borderY);
        gfx.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        gfx.newLineAtOffset(borderWidth, borderHeight - 3.0f);
        gfx.showText(title, EReportAlign.RIGHT);
        gfx.endText();

        // Draw vertical axis
        gfx.setLineWidth(0.75f);
        // The vertical axis spans the full box height at x = relX.
        gfx.moveTo(borderX + relX, borderY);
        gfx.lineTo(borderX + relX, borderY + borderHeight);

        float offsetY;
        // Ticks go outward from the origin every 10 units and stop within 1 unit of the box edge;
        // the origin tick is drawn by both loops. Example with relY 25 and height 65: downward
        // ticks at 25, 15 and 5, upward ticks at 25, 35, 45 and 55.
        for (offsetY = borderY + relY; offsetY > borderY + 1.0f; offsetY -= 10.0f) {
            gfx.moveTo(borderX + relX - 1.0f, offsetY);
            gfx.lineTo(borderX + relX + 1.0f, offsetY);
        }

        for (offsetY = borderY + relY; offsetY < borderY + borderHeight - 1.0f; offsetY += 10.0f) {
            gfx.moveTo(borderX + relX - 1.0f, offsetY);
            gfx.lineTo(borderX + relX + 1.0f, offsetY);
        }
        // A single stroke paints the axis line and all of its ticks at width 0.75.
        gfx.stroke();

        // Draw arrow for vertical axis
        gfx.setLineWidth(0.1f);
        // The one vertical arrowhead marks the positive direction: at the bottom when the axis is
        // inverted, at the top otherwise.
        if (invertV) {
            gfx.moveTo(borderX + relX, borderY);
            gfx.lineTo(borderX + relX + 1.0f, borderY + 3.0f);
            gfx.lineTo(borderX + relX - 1.0f, borderY + 3.0f);
            gfx.lineTo(borderX + relX, borderY);
        } else {
            gfx.moveTo(borderX + relX, borderY + borderHeight);
            gfx.lineTo(borderX + relX + 1.0f, borderY + borderHeight - 3.0f);
            gfx.lineTo(borderX + relX - 1.0f, borderY + borderHeight - 3.0f);
            gfx.lineTo(borderX + relX, borderY + borderHeight);
        }

        // The path returns to its start point, so filling and stroking produces a closed solid
        // triangle 2 wide and 3 long.
        gfx.fillAndStroke();

        // Draw vertical label
        gfx.beginText();
        gfx.setTextMatrix(borderX, borderY);
        gfx.setFont(IGraphicsContext.EFontType.PLAIN, 9);
        // The vertical signal name is placed just right of the axis, at the box bottom when
        // inverted and 2 below the top otherwise, so it sits beside the arrowhead.
        gfx.newLineAtOffset(relX + 2.0f, invertV ? 00.0f : borderHeight - 2.0f);
        gfx.showText(sampleListV.getSignalMetaData().getSignal().getDisplayName());
        gfx.endText();

        // Draw horizontal axis
        gfx.setLineWidth(0.75f);
        // The horizontal axis spans the whole box width at the origin's height.
        gfx.moveTo(borderX, borderY + relY);
        gfx.lineTo(borderX + borderWidth, borderY + relY);

        float offsetX;
        // Same tick scheme as the vertical axis. With relX 25 and width 95, the ticks fall at 25,
        // 15 and 5 going left and at 25 through 85 going right.
        for (offsetX = borderX + relX; offsetX > borderX + 1.0f; offsetX -= 10.0f) {
            gfx.moveTo(offsetX, borderY + relY - 1.0f);
            gfx.lineTo(offsetX, borderY + relY + 1.0f);
        }

        for (offsetX = borderX + relX; offsetX < borderX + borderWidth - 1.0f; offsetX += 10.0f) {
            gfx.moveTo(offsetX, borderY + relY - 1.0f);
            gfx.lineTo(offsetX, borderY + relY + 1.0f);
        }
        gfx.stroke();

        // Draw arrows for horizontal axis
        gfx.setLineWidth(0.1f);
        // The horizontal axis has an arrowhead at both ends, while the vertical axis has only one.
        gfx.moveTo(borderX, borderY + relY);
        gfx.lineTo(borderX + 3.0f, borderY + relY + 1.0f);
        gfx.lineTo(borderX + 3.0f, borderY + relY - 1.0f);
        gfx.lineTo(borderX, borderY + relY);
        gfx.fillAndStroke();

        gfx.moveTo(borderX + borderWidth, borderY + relY);
        gfx.lineTo(borderX + borderWidth - 3.0f, borderY + relY + 1.0f);
        gfx.lineTo(borderX + borderWidth - 3.0f, borderY + relY - 1.0f);
        gfx.lineTo(borderX + borderWidth, borderY + relY);
        gfx.fillAndStroke();

        // Draw horizontal label
        gfx.beginText();
        gfx.setTextMatrix(borderX, borderY);
        gfx.setFont(IGraphicsContext.EFontType.PLAIN, 9);
        // The horizontal signal name sits near the right end of the axis, 5 units below it.
        gfx.newLineAtOffset(borderWidth - 2.0f, relY - 5.0f);
        gfx.showText(sampleListH.getSignalMetaData().getSignal().getDisplayName());
        gfx.endText();

        // Draw QRS loop
        drawCurve(gfx, borderX + relX, borderY + relY, sampleListH, sampleListV, invertV, EMarker.QRS_ONSET,
                EMarker.QRS_OFFSET, VectorLoops.COLOR_LOOP_QRS);

        // Draw T loop
        drawCurve(gfx, borderX + relX, borderY + relY, sampleListH, sampleListV, invertV, EMarker.QRS_OFFSET,
                EMarker.T_OFFSET, VectorLoops.COLOR_LOOP_T);

        // Draw P loop
        drawCurve(gfx, borderX + relX, borderY + relY, sampleListH, sampleListV, invertV, EMarker.P_ONSET,
                EMarker.P_OFFSET, VectorLoops.COLOR_LOOP_P);
    }

    /**
     * Walks every index of sampleListH and draws the samples from the start marker up to the stop
     * marker as one path. Markers are read only from the horizontal list, and both lists are read
     * at the same index. The sample carrying the stop marker is not drawn. Without a start marker
     * nothing is drawn, and the stroke at the end is empty.
     */
    private void drawCurve(final IGraphicsContext gfx, final float x, final float y, final ISampleList sampleListH,
                           final ISampleList sampleListV, final boolean invertV, final EMarker start, final EMarker stop,
                           final Color color) throws IOException {
        // The horizontal list's resolution is used to convert the values of both lists.
        final Resolution resolution = sampleListH.getSignalMetaData().getResolution();

        gfx.setStrokingColor(color);
        gfx.setLineWidth(getConfig().getLineWidth().getValue());
        gfx.setLineCapStyle(1);
        gfx.setLineJoinStyle(1);

        // On a sample marked both start and stop, the start check wins because of the else-if.
        boolean areaActive = false;
        // Reset only once per call, so just the first drawn sample starts the path with moveTo.
        boolean firstSample = true;
        // Flips the sign of vertical offsets for inverted charts, so positive values are drawn
        // below the origin.
        int factorY = invertV ? -1 : 1;

        for (int sampleIdx = 0; sampleIdx < sampleListH.getSampleCount(); ++sampleIdx) {
            if (sampleListH.isMarkerSet(sampleIdx, start)) {
                areaActive = true;
            } else if (sampleListH.isMarkerSet(sampleIdx, stop)) {
                areaActive = false;
            }

            if (areaActive) {
                // Each value is converted to the ONE_MILLI resolution and multiplied by the Y
                // scale. Example: a converted value of 1.2 with Y scale 10 is drawn 12 units from
                // the origin.
                final float valueX = (float) resolution.convertDoubleToResolution(
                        sampleListH.getValue(sampleIdx), Resolution.ONE_MILLI) * this.averageScale.getYScale();
                final float valueY = (float) resolution.convertDoubleToResolution(
                        sampleListV.getValue(sampleIdx), Resolution.ONE_MILLI) * this.averageScale.getYScale();

                if (firstSample) {
                    gfx.moveTo(x + valueX, y + (factorY * valueY));
                    firstSample = false;
                } else if (sampleListH.isSampleValid(sampleIdx) && sampleListV.isSampleValid(sampleIdx)) {
                    gfx.lineTo(x + valueX, y + (factorY * valueY));
                } else {
                    gfx.moveTo(x + valueX, y + (factorY * valueY));
                }
            }
        }

        // Each loop becomes one stroked path in its own colour, with the configured line width.
        gfx.stroke();
    }

    /**
     * Lays out a 2 by 2 grid of blocks inside a 100 by 70 area at offset (170, 80): P and QRS on
     * the upper row, T and max vector on the lower row, with a footer near the bottom.
     */
    private void drawMeasurements(final IGraphicsContext gfx, final IImmutableSampleList2D derivedSignals)
            throws IOException {
        // Clear background of measurement table
        if (!getConfig().isThermalPrintout()) {
            gfx.setNonstrokingColor(Color.WHITE);
            // The white rectangle is inset by 0.11 and shrunk by 0.23 on each side, so it sits
            // just inside the 100 by 70 area. On thermal printouts this fill is skipped.
            gfx.addRect(getAbsX() + 170.11f, getAbsY() + 80.11f, 100 - 0.23f, 70 - 0.23f);
            gfx.fill();
        }

        String footer;
        final VcgParameter vcgParameter = new VcgParameter();
        // The VcgParameter getters below all read results computed from these samples.
        vcgParameter.setSamples(derivedSignals);

        // Print table
        if (derivedSignals.getMetaData().containsSignal(EECGSignal.ECG_X_STD_ECG)) {
            // The footer depends on the signal set: when the derived list contains ECG_X_STD_ECG,
            // the derived text is used; otherwise the measured text is used.
            footer = I18N.translate(VectorLoops.class, "vectorloops.measurement.footer.derived.text",
                    getConfig().getLocale());
        } else {
            footer = I18N.translate(VectorLoops.class, "vectorloops.measurement.footer.measured.text",
                    getConfig().getLocale());
        }

        final String area = I18N
                .translate(VectorLoops.class, "vectorloops.measurement.area.text", getConfig().getLocale());
        final String elevation = I18N
                .translate(VectorLoops.class, "vectorloops.measurement.elevation.text", getConfig().getLocale());
        final String azimuth = I18N
                .translate(VectorLoops.class, "vectorloops.measurement.azimuth.text", getConfig().getLocale());
        final String maxVector = I18N
                .translate(VectorLoops.class, "vectorloops.measurement.maxvector.text", getConfig().getLocale());

        // Areas are divided by 1,000,000 before being labelled mV2, so a raw area of 2,500,000
        // prints as "2.5 mV2".
        final BlockValue valuePLoop1 = new BlockValue(area, vcgParameter.getPLoop().getArea() / 1000000.0f, "mV2");
        final BlockValue valuePLoop2 = new BlockValue(elevation, vcgParameter.getPLoop().getMaxElevation(), "\u00b0");
        final BlockValue valuePLoop3 = new BlockValue(azimuth, vcgParameter.getPLoop().getMaxAzimuth(), "\u00b0");
        final BlockValue valuePLoop4 = new BlockValue(maxVector, vcgParameter.getPLoop().getMaxAmplitude(), "uV");

        // Block offsets are relative to the table origin: x 15 or 55 picks the column, and y 65 or
        // 40 picks the row.
        drawMeasurementBlock(gfx, 15, 65,
                I18N.translate(VectorLoops.class, "vectorloops.ploop.title", getConfig().getLocale()),
                VectorLoops.COLOR_LOOP_P, valuePLoop1, valuePLoop2, valuePLoop3, valuePLoop4);

        final BlockValue valueQRSLoop1 = new BlockValue(area, vcgParameter.getQRSLoop().getArea() / 1000000.0f, "mV2");
        final BlockValue valueQRSLoop2 = new BlockValue(elevation, vcgParameter.getQRSLoop().getMaxElevation(),
                "\u00b0");
        final BlockValue valueQRSLoop3 = new BlockValue(azimuth, vcgParameter.getQRSLoop().getMaxAzimuth(),
                "\u00b0");
        final BlockValue valueQRSLoop4 = new BlockValue(maxVector, vcgParameter.getQRSLoop().getMaxAmplitude(), "uV");
        drawMeasurementBlock(gfx, 55, 65,
                I18N.translate(VectorLoops.class, "vectorloops.qrsloop.title", getConfig().getLocale()),
                VectorLoops.COLOR_LOOP_QRS, valueQRSLoop1, valueQRSLoop2, valueQRSLoop3, valueQRSLoop4);

        final BlockValue valueTLoop1 = new BlockValue(area, vcgParameter.getTLoop().getArea() / 1000000.0f, "mV2");
        final BlockValue valueTLoop2 = new BlockValue(elevation, vcgParameter.getTLoop().getMaxElevation(), "\u00b0");
        final BlockValue valueTLoop3 = new BlockValue(azimuth, vcgParameter.getTLoop().getMaxAzimuth(), "\u00b0");
        final BlockValue valueTLoop4 = new BlockValue(maxVector, vcgParameter.getTLoop().getMaxAmplitude(), "uV");
        drawMeasurementBlock(gfx, 15, 40,
                I18N.translate(VectorLoops.class, "vectorloops.tloop.title", getConfig().getLocale()),
                VectorLoops.COLOR_LOOP_T, valueTLoop1, valueTLoop2, valueTLoop3, valueTLoop4);

        // The max-vector block has different rows: amplitude first, then elevation and azimuth,
        // and finally the TI index in ms instead of an area.
        final BlockValue maxVector1 = new BlockValue(
                I18N.translate(VectorLoops.class, "vectorloops.measurement.vector.text", getConfig().getLocale()),
                vcgParameter.getMaxVector().getMaxAmplitude(), "uV");
        final BlockValue maxVector2 = new BlockValue(elevation,
                vcgParameter.getMaxVector().getMaxElevation(), "\u00b0");
        final BlockValue maxVector3 = new BlockValue(azimuth, vcgParameter.getMaxVector().getMaxAzimuth(),
                "\u00b0");
        final BlockValue maxVector4 = new BlockValue(
                I18N.translate(VectorLoops.class, "vectorloops.measurement.index.text", getConfig().getLocale()),
                vcgParameter.getTiIndex(), "ms");

        drawMeasurementBlock(gfx, 55, 40,
                I18N.translate(VectorLoops.class, "vectorloops.maxvector.title", getConfig().getLocale()),
                VectorLoops.COLOR_MAX_VECTOR, maxVector1, maxVector2, maxVector3, maxVector4);

        // Add footer
        gfx.beginText();
        // The footer is centred at x 50, the middle of the 100-wide table, and 2 above its bottom.
        gfx.setTextMatrix(getAbsX() + 170.0f, getAbsY() + 80.0f);
        gfx.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        gfx.setNonstrokingColor(Color.BLACK);
        gfx.newLineAtOffset(50.0f, 2.0f);
        gfx.showText(footer, EReportAlign.CENTER);
        gfx.endText();
    }

    /**
     * Writes the block in two text passes from the same table origin. The first pass writes the
     * coloured title and the bold labels. The second pass writes the values 25 units further
     * right. Both passes use the same leading sequence, so each value lines up with its label.
     */
    private void drawMeasurementBlock(final IGraphicsContext gfx, final float tx, final float ty, final String title,
                                      final Color color, final BlockValue value1, final BlockValue value2,
                                      final BlockValue value3, final BlockValue value4) throws IOException {
        // Write block title and headers
        gfx.beginText();
        // The text matrix is reset to the table origin in both passes, so tx and ty position the
        // block relative to the table and not to the previous text.
        gfx.setTextMatrix(this.getAbsX() + 170.0f, this.getAbsY() + 80.0f);
        gfx.setFont(IGraphicsContext.EFontType.BOLD, 9);
        gfx.setNonstrokingColor(color);
        gfx.setLeading(10.8f);                          // 1.2 times font size
        gfx.newLineAtOffset(tx, ty);
        gfx.showText(title);
        gfx.newLine();                                  // Move to next line
        gfx.setLeading(9.6f);                           // 1.2 times font size
        gfx.setFont(IGraphicsContext.EFontType.BOLD, 8);
        gfx.setNonstrokingColor(Color.BLACK);
        gfx.showText(value1.label);
        gfx.newLine();
        gfx.showText(value2.label);
        gfx.newLine();
        gfx.showText(value3.label);
        gfx.newLine();
        gfx.showText(value4.label);
        gfx.endText();

        // Write block values
        gfx.beginText();
        gfx.setTextMatrix(getAbsX() + 170.0f, getAbsY() + 80.0f);
        gfx.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        gfx.setNonstrokingColor(Color.BLACK);
        gfx.setLeading(10.8f);                          // 1.2 times font size
        gfx.newLineAtOffset(tx + 25, ty);
        // An empty new line with the title's 10.8 leading moves down to the first label row
        // without printing anything.
        gfx.newLine();                                  // Skip title line
        gfx.setLeading(9.6f);                           // 1.2 times font size
        // Each value is right-aligned at the column start and then followed by a space and its
        // unit.
        gfx.showText(getFloatAsString(value1.value), EReportAlign.RIGHT);
        gfx.showText(" ");
        gfx.showText(value1.unit);
        gfx.newLine();
        gfx.showText(getFloatAsString(value2.value), EReportAlign.RIGHT);
        gfx.showText(" ");
        gfx.showText(value2.unit);
        gfx.newLine();
        gfx.showText(getFloatAsString(value3.value), EReportAlign.RIGHT);
        gfx.showText(" ");
        gfx.showText(value3.unit);
        gfx.newLine();
        gfx.showText(getFloatAsString(value4.value), EReportAlign.RIGHT);
        gfx.showText(" ");
        gfx.showText(value4.unit);
        gfx.endText();
    }

    /**
     * The "#.###" pattern prints at most three decimals and drops trailing zeros, so 2.50 becomes
     * "2.5" and 0.0 becomes "0". The symbols come from the JVM default locale, not from the report
     * locale.
     */
    private String getFloatAsString(final Float value) {
        return new DecimalFormat("#.###").format(value);
    }
}

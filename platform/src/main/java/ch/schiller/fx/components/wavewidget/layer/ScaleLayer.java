/*
 * Draws a curve group's info over its curves: a calibration pulse at the start of every curve when
 * the group shows its scale, the scale text at the bottom left and the filter text at the bottom
 * right. Pulse height, font size, colours, scale and meta data are all read from the parent
 * CurveGroupLayer at each paint. The layer itself keeps only three visibility flags, and each
 * setter repaints.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import java.text.DecimalFormat;
import java.util.Locale;

import javafx.scene.text.Font;

/**
 * The info layer of a curve group: a calibration pulse of one scale unit before each curve, the
 * speed and amplitude at the bottom left and the filter settings at the bottom right.
 */
public class ScaleLayer extends AbstractAbsoluteDrawingLayer {

    /**
     * Gap in millimetres between the texts and the left, right and bottom edges of the layer.
     */
    private static final double PADDING_MM = 1d;

    private boolean scaleTextVisible = true;
    private boolean metaDataInfoVisible = true;
    private boolean bandwidthInfoVisible = true;

    /**
     * The scale as text, e.g. "25 mm/s  10 mm/mV".
     *
     * @param withSpeed whether the speed comes first; else only the amplitude is given
     */
    public static String getScaleText(boolean withSpeed, EScaleUnit unit, double mmPerSecond, double mmPerY) {
        // The pattern gives at most two decimals and no trailing zeros, e.g. 25.0 gives "25" and
        // 12.5 gives "12.5"; the decimal separator follows the default locale.
        DecimalFormat format = new DecimalFormat("0.##");
        String amplitude = format.format(mmPerY) + " " + unit.getAcronym();
        // Two spaces separate speed and amplitude; without the speed only the amplitude part is
        // returned.
        return withSpeed ? format.format(mmPerSecond) + " mm/s  " + amplitude : amplitude;
    }

    public void setScaleTextVisible(boolean visible) {
        this.scaleTextVisible = visible;
        repaintAll();
    }

    public void setMetaDataInfoVisible(boolean visible) {
        this.metaDataInfoVisible = visible;
        repaintAll();
    }

    public void setBandwidthInfoVisible(boolean visible) {
        this.bandwidthInfoVisible = visible;
        repaintAll();
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        // Everything drawn here comes from the group, so a ScaleLayer placed outside a curve group
        // paints nothing.
        if (!(getParent() instanceof CurveGroupLayer group)) {
            return;
        }
        if (group.isScaleVisible()) {
            drawPulses(graphics, group);
        }
        // The metrics are read after getFont has been called with the group's font size, the same
        // order TextLayer uses.
        Font font = getFont(graphics, group.fontSizeProperty().get());
        FontMetrics metrics = getFontMetrics();
        float padding = (float) CanvasUtils.millimeterInPixel(PADDING_MM, getDpiX());
        // Baseline for both texts: the descent is subtracted too, so descenders end one padding
        // above the bottom edge.
        float y = (float) getBounds().getHeight() - padding - metrics.getDescent();
        graphics.setColor(TextLayer.textColor(this, null));
        if (scaleTextVisible) {
            graphics.drawString(getScaleText(true, group.getYAxisScaleUnit(), group.getMmPerSecond(), group.getMmPerY()),
                    font, padding, y);
        }
        // The filter text is right aligned by its measured width, so it ends one padding before
        // the right edge; an empty text is not drawn.
        String info = getInfoText(group.getMetaData());
        if (!info.isEmpty()) {
            graphics.drawString(info, font, (float) getBounds().getWidth() - padding - metrics.computeStringWidth(info), y);
        }
    }

    /** The bandwidth ("0.05-150 Hz") and, as meta data, the powerline filter ("~50 Hz"). */
    private String getInfoText(SignalMetaData2D metaData) {
        if (metaData == null) {
            return "";
        }
        // With the bandwidth shown, the meta data composes the whole text and receives the meta
        // data flag; otherwise only the powerline part can appear, and only when that flag is set
        // and the filter is not OFF.
        if (bandwidthInfoVisible) {
            return metaData.getFilterAsDisplayText(metaDataInfoVisible, Locale.getDefault());
        }
        EPowerlineFilter filter = metaData.getPowerlineFilter();
        return metaDataInfoVisible && filter != EPowerlineFilter.OFF ? "~" + filter.getFrequency() + " Hz" : "";
    }

    private void drawPulses(IGraphicsContext graphics, CurveGroupLayer group) {
        // One millimetre in pixels sets the pulse shape: 1 mm flat, a step up of one scale unit
        // (getPixelPerY pixels), 3 mm along the top, the step down, then 1 mm flat. That is 5 mm
        // in all from the curve's left edge on its base line.
        float mm = (float) CanvasUtils.millimeterInPixel(1, getDpiX());
        float height = (float) getPixelPerY();
        graphics.setColor(group.scaleColorProperty().get());
        // All pulses go into one path, which is stroked once after the loop in the group's scale
        // colour.
        graphics.beginPath();
        for (IEcgCurveLayer curve : group.getEcgCurveLayers()) {
            Rect2D bounds = curve.getBounds();
            float x = (float) bounds.getX();
            float y = (float) bounds.getY() + curve.getBaseLine();
            graphics.moveTo(x, y);
            graphics.lineTo(x + mm, y);
            graphics.lineTo(x + mm, y - height);
            graphics.lineTo(x + 4 * mm, y - height);
            graphics.lineTo(x + 4 * mm, y);
            graphics.lineTo(x + 5 * mm, y);
        }
        graphics.stroke();
    }
}

/*
 * Checks the pixel arithmetic of the wave widget. It covers how a CurveGroupLayer with a layout
 * maps sample index and amplitude to pixels, and how grid and continuous layouts split the area
 * into curve layers. It also covers how a TimeLine clamps its start time and how a streaming layer
 * wraps its ring of samples. Each test builds its group through group, which fixes the resolution
 * at 10 pixels per millimetre, so every expected coordinate follows from the speed in mm/s and the
 * amplitude in mm/mV. Drawing is observed through recorder, a proxy graphics context that collects
 * the end points of moveTo and lineTo. JavaFX is started once, before any test runs.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.CenteredDataController;
import ch.schiller.fx.components.wavewidget.SimpleDataController;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ContinuousSignalsLayout;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static ch.schiller.ecg.data.EECGSignal.*;
import static org.junit.jupiter.api.Assertions.*;

class WaveWidgetTest {

    /** 254 dpi: 10 pixels per millimetre. */
    private static final double DPI = 254;
    /**
     * Seven leads, one more than a two-by-three grid holds, so the grid test can show that V1 is
     * left out.
     */
    private static final List<ISignal> LEADS = List.of(ECG_I, ECG_II, ECG_III, ECG_aVR, ECG_aVL, ECG_aVF, ECG_V1);

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
    }

    private static CurveGroupLayer group(double width, double height) {
        // Both DPI getters are overridden so layout results do not depend on the screen: 254 /
        // 25.4 gives exactly 10 px per mm.
        CurveGroupLayer group = new CurveGroupLayer(false, EScaleUnit.Mm_Per_Millivolt) {
            @Override
            public double getDpiX() {
                return DPI;
            }

            @Override
            public double getDpiY() {
                return DPI;
            }
        };
        group.setScaleVisible(false);
        // Bounds start at the origin, so layer coordinates and pixel positions in the assertions
        // coincide.
        group.setBounds(new Rect2D(0, 0, width, height));
        return group;
    }

    /** count samples of lead I at 500 Hz in microvolts, sample i holding i * step. */
    private static MutableSampleArray2D samples(int count, int step) {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(500), List.of(EECGSignal.ECG_I));
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(meta, count);
        for (int idx = 0; idx < count; idx++) {
            samples.set(idx, 0, idx * step, (byte) 0);
        }
        return samples;
    }

    /** Records the points of moveTo and lineTo. */
    private static IGraphicsContext recorder(List<Point2D> points) {
        // Any method whose name ends in "To" has its first two arguments taken as floats and
        // recorded; every other call does nothing and returns null.
        return (IGraphicsContext) Proxy.newProxyInstance(IGraphicsContext.class.getClassLoader(),
                new Class<?>[] {IGraphicsContext.class}, (proxy, method, args) -> {
                    if (method.getName().endsWith("To")) {
                        points.add(new Point2D((Float) args[0], (Float) args[1]));
                    }
                    return null;
                });
    }

    @Test
    void samplesMapToPixelsBySpeedAndAmplitude() {
        CurveGroupLayer group = group(1000, 400);
        DefaultCurveLayerFactory<ECGCurveLayer> factory = DefaultCurveLayerFactory.offlineFactory();
        GridLayerLayout layout = new GridLayerLayout(group, factory, 1, 1);
        group.setCurveLayerLayout(layout);
        layout.setSignalList(List.of(ECG_I));
        // 1000 samples at 500 Hz rising by 2 µV each give 2 s of data, with sample 500 at 1000 µV.
        new SimpleDataController(group).sampleDataProperty().set(ImmutableSampleList2D.createWithoutClone(samples(1000, 2)));
        ECGCurveLayer layer = (ECGCurveLayer) layout.getEcgCurveLayers().get(0);
        // The base line sits at half of the 400 px height.
        assertEquals(200, layer.getBaseLine());

        // 25 mm/s and 10 mm/mV at 10 px/mm: sample 500 (1 s, 1 mV) lies 250 px right and 100 px above the base line
        List<Point2D> points = new ArrayList<>();
        assertEquals(999, layer.addPath(recorder(points), layer.getSamples(), 0, 1000));
        assertEquals(new Point2D(250, 100), points.get(500));
        // At 25 mm/s and 10 px/mm, 1000 px (250 px/s) can show 4000 ms, while the data itself
        // lasts 2000 ms.
        assertEquals(4000, layout.getDisplayableDuration());
        assertEquals(2000, layout.getDisplayedDuration());

        group.setMmPerSecond(50);
        group.setMmPerY(20);
        points.clear();
        layer.addPath(recorder(points), layer.getSamples(), 0, 1000);
        // At 50 mm/s and 20 mm/mV the same sample lands 500 px right and 200 px above the base
        // line, at y 0. The view now holds 1000 / 500 = 2 s, and 1500 ms lies at 750 px.
        assertEquals(new Point2D(500, 0), points.get(500));
        assertEquals(2000, layout.getDisplayableDuration());
        assertEquals(750, layer.getXForTime(1500));

        group.setStartTime(1000);
        // With the start moved to 1000 ms, that time is at x 0. x 100 is 100 / 500 px/s = 200 ms
        // further on, which is 1200 ms.
        assertEquals(0, layer.getXForTime(1000));
        assertEquals(Integer.valueOf(1200), layout.getTimeForCoordinate(new Point2D(100, 50)));
    }

    @Test
    void centredDataThatFitsStartsWhereSimpleDataStarts() {
        CurveGroupLayer group = group(1000, 400);
        group.setCurveLayerLayout(new GridLayerLayout(group, DefaultCurveLayerFactory.offlineFactory(), 1, 1));
        CenteredDataController controller = new CenteredDataController(group);
        controller.sampleDataProperty().set(ImmutableSampleList2D.createWithoutClone(samples(1000, 2)));
        // 2 s of data in a 4 s view start at 0; in a 1 s view (100 mm/s) the middle, 1 s, is in the middle
        assertEquals(0, group.getStartTime());
        group.setMmPerSecond(100);
        assertEquals(500, group.getStartTime());
    }

    @Test
    void gridFillsTheColumnsOneAfterTheOther() {
        CurveGroupLayer group = group(1000, 600);
        // Two columns by three rows fill column by column: I, II and III down the left half, then
        // aVR, aVL and aVF down the right, each 500 by 200 px. So aVR starts at x 500, III starts
        // at y 400, and V1 gets no layer.
        GridLayerLayout layout = new GridLayerLayout(group, DefaultCurveLayerFactory.offlineFactory(), 2, 3);
        group.setCurveLayerLayout(layout);
        layout.setSignalList(LEADS);

        assertEquals(6, layout.getEcgCurveLayers().size());
        IEcgCurveLayer aVR = layout.getLayersBySignal(ECG_aVR).get(0);
        assertEquals(new Rect2D(500, 0, 500, 200), aVR.getBounds());
        assertEquals(new Rect2D(0, 400, 500, 200), layout.getLayersBySignal(ECG_III).get(0).getBounds());
        // The base line is half of the 200 px row.
        assertEquals(100, aVR.getBaseLine());
        assertTrue(layout.getLayersBySignal(ECG_V1).isEmpty());

        // One column keeps only the first three leads, at full width. Zero rows leaves no layers
        // at all, and the group no longer holds any ECGCurveLayer, so dropped layers are also
        // removed from the group.
        layout.setColumnCount(1);
        assertEquals(List.of(ECG_I, ECG_II, ECG_III), layout.getEcgCurveLayers().stream().map(IEcgCurveLayer::getLead).toList());
        assertEquals(1000, layout.getEcgCurveLayers().get(0).getBounds().getWidth());
        layout.setRowCount(0);
        assertTrue(layout.getEcgCurveLayers().isEmpty());
        assertEquals(0, group.getLayers(ECGCurveLayer.class, true).size());
    }

    @Test
    void continuousRowsEndAtTheirRowDuration() {
        CurveGroupLayer group = group(1000, 300);
        // 6.25 mm/s at 10 px/mm is 62.5 px/s.
        group.setMmPerSecond(6.25);
        ContinuousSignalsLayout layout = new ContinuousSignalsLayout(group, DefaultCurveLayerFactory.offlineFactory());
        group.setCurveLayerLayout(layout);
        layout.setMaxDurationPerRow(Duration.seconds(10));
        layout.setSignalList(List.of(ECG_I));

        // 1000 px at 62.5 px/s would hold 16 s; row k shows only [k * 10 s, (k + 1) * 10 s)
        assertEquals(30_000, layout.getDisplayableDuration());
        // There are three 10 s rows of 100 px each, and row 1 is 10 s * 62.5 = 625 px wide at y
        // 100. 12 000 ms is 2 s into row 1, at x 125 on its base line y 150, and 10 000 ms starts
        // row 1 at x 0. x 700 in row 0 lies past its 625 px, so it maps to no time.
        assertEquals(new Rect2D(0, 100, 625, 100), layout.getEcgCurveLayers().get(1).getBounds());
        assertEquals(new Point2D(125, 150), layout.getCoordinateForTime(12_000, ECG_I));
        assertEquals(new Point2D(0, 150), layout.getCoordinateForTime(10_000, ECG_I));
        assertNull(layout.getTimeForCoordinate(new Point2D(700, 50)));
    }

    @Test
    void timeLineScrollsWithinTheRecording() {
        // Scrolling forward stops once the start reaches 30 000 - 10 000 = 20 000, however many
        // steps are taken. Scrolling back from 5000 stops at 0.
        TimeLine timeLine = new TimeLine();
        timeLine.durationProperty().set(30_000);
        timeLine.displayedDurationProperty().set(10_000);
        assertTrue(timeLine.isVisible());
        timeLine.scroll(false);
        timeLine.scroll(false);
        timeLine.scroll(false);
        assertEquals(20_000, timeLine.startTimeProperty().get());
        timeLine.startTimeProperty().set(5_000);
        timeLine.scroll(true);
        assertEquals(0, timeLine.startTimeProperty().get());

        // A recording of 4000 ms, shorter than the 10 000 ms shown, hides the time line and leaves
        // nothing to scroll; showAlways makes it visible anyway.
        timeLine.durationProperty().set(4_000);
        assertFalse(timeLine.isVisible());
        timeLine.scroll(false);
        assertEquals(0, timeLine.startTimeProperty().get());
        timeLine.showAlwaysProperty().set(true);
        assertTrue(timeLine.isVisible());
    }

    @Test
    void streamingLayerWrapsAroundAtTheRightEnd() {
        CurveGroupLayer group = group(100, 100);
        // A one-by-one grid shows only the first of the two leads.
        GridLayerLayout layout = new GridLayerLayout(group, new StreamingCurveLayerFactory(), 1, 1);
        group.setCurveLayerLayout(layout);
        layout.setSignalList(List.of(ECG_I, ECG_II));
        StreamingEcgLayer layer = (StreamingEcgLayer) layout.getEcgCurveLayers().get(0);
        layer.setSamplingFrequency(SamplingFrequency.of(500));

        // 100 px at 250 px/s hold 0.4 s, 200 samples at 500 Hz
        layer.addSamples(samples(150, 1));
        assertEquals(200, layer.getCapacity());
        assertEquals(150, layer.getWritePosition());
        // Another 100 samples pass the end of 200, so writing wraps to 250 - 200 = 50 and the
        // filled count stays at capacity. The cursor sits at 50 samples at 500 Hz, 0.1 s, which at
        // 250 px/s is x 25.
        layer.addSamples(samples(100, 1));
        assertEquals(50, layer.getWritePosition());
        assertEquals(200, layer.getFilled());
        assertEquals(25, layer.getCursorX(), 1e-9);

        // At 50 mm/s, 500 px/s, 100 px hold 0.2 s, which is 100 samples. After the change, the
        // next 10 samples are written from position 0 rather than after 50.
        group.setMmPerSecond(50);
        layer.addSamples(samples(10, 1));
        assertEquals(100, layer.getCapacity());
        assertEquals(10, layer.getWritePosition());
        // clearData empties the ring.
        layer.clearData();
        assertEquals(0, layer.getFilled());
    }
}

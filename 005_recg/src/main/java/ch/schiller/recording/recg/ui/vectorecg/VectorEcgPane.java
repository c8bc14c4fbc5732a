/*
 * Builds a JavaFX view of vector ECG data: averaged lead curves next to three plane views, each
 * plotting one derived signal against another, plus a loop grid that is visible only while a
 * license option is granted. A single sample-list property feeds every view. While the pane is
 * resumed, that property is bound to a binding that derives the X/Y/Z data from the model's lead
 * configuration and averaged samples; onPause cuts that link and clears the data. The style
 * properties (line width, grid colour, lightness, font size) are bound into every widget once, in
 * the constructor. A sidebar holds the scale tool, a menu that drives all three plane layouts
 * together, and optional magnifiers.
 */
package ch.schiller.recording.recg.ui.vectorecg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.dataprocessor.vcg.VcgParameter;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.fx.components.wavewidget.TimeLineDataController;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layer.WaveWidgetScrollHandler;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.tool.MagnifierTool;
import ch.schiller.fx.components.wavewidget.tool.MeasurementTool;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.recg.VectorUtils;
import ch.schiller.recording.recg.ui.IRestingEcgModel;
import ch.schiller.ui.UIUtils;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.Collections;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pane to display the vectorECG views: the averaged leads and the frontal, horizontal and left sagittal planes.
 */
public class VectorEcgPane extends BorderPane implements ILifecycleComponent {

    /* Logger */
    private static final Logger LOG = LoggerFactory.getLogger(VectorEcgPane.class);

    /* Constants -------------------------------------------------------------------------------------*/

    /* SVGs */
    private static final String CORPUS_CSS_STYLECLASS = "corpus";

    /**
     * SVG path data for the outline drawn over the frontal plane (X against Y) view.
     */
    private static final String FRONTAL_CORPUS =
            "m 21.536721,94.853705 8.52576,-23.290346 0.6004,41.418401 "
                    + "m 16.691261,-97.963519 0,8.883943 -26.057575,10.564694 C 15.38543,36.634115 12.016878,39.795866 10.506073,"
                    + "46.239982 10.305413,47.095869 1.002863,92.45264 1.002863,92.45264 M 106.46328,94.853705 97.937515,71.563359 "
                    + "97.337114,112.98176 m -16.691263,-97.963519 0,8.883943 26.057579,10.564694 c 5.91114,2.167237 9.27969,"
                    + "5.328988 10.7905,11.773104 0.20066,0.855887 9.50321,46.212658 9.50321,46.212658 M 52.833252,15.1576 "
                    + "c 1.239534,1.818235 3.136604,3.994629 5.635995,3.964084 l 12.254358,-0.149756 c 2.144613,"
                    + "-0.02624 3.584379,-2.088004 4.444724,-3.814328";

    /**
     * SVG path data for the outline drawn over the horizontal plane (X against Z) view.
     */
    private static final String HORIZONTAL_CORPUS =
            "M 45.501145,78.625507 C 20.129246,75.856668 0.99999998,68.323511 0.99999998,59.8604 "
                    + "0.99999042,48.970357 28.824885,40.111959 63.558092,40.003029 63.829338,"
                    + "40.002508 63.914664,40.002452 64,40.002452 "
                    + "c 34.793943,0 63.00001,8.89071 63,19.857948 l 0,0 c 0,8.560598 -19.79468,16.157652 -45.575165,18.850157 "
                    + "M 63.372181,40.003436 c 0.12394,-3.88e-4 0.247881,-6.63e-4 0.371821,-8.24e-4 "
                    + "M 85.752808,63.999996 C 83.814924,78.710557 77.740303,88 63.644489,88 49.548674,88 43.388584,78.625507 "
                    + "41.536169,63.999996 39.870402,50.848152 49.548674,40 63.644489,40 77.740303,40 87.484264,50.856472 "
                    + "85.752808,63.999996 Z";

    /**
     * SVG path data for the outline drawn over the left sagittal plane (Z against Y) view.
     */
    private static final String LEFT_SAGITTAL_CORPUS =
            "m 86.129007,39.414057 "
                    + "c 5.423687,14.500418 1.952562,29.646895 -1.952561,38.260965 "
                    + "L 78.608031,91.529374 64.723244,113.71047 "
                    + "M 57.05773,45.013264 "
                    + "c -2.169513,13.638903 -3.543539,26.918982 0.216951,40.27084 "
                    + "L 44.040734,113.71047 "
                    + "m 41.726689,-99.420881 0,4.091701 "
                    + "c 4.555881,4.378838 5.206735,4.307052 7.810151,12.63405 "
                    + "2.892681,11.916169 3.543531,25.985875 1.374022,34.241023 "
                    + "-6.653076,19.022851 -10.051978,32.4464 -11.498322,48.454107 "
                    + "m -30.951521,-99.420881 0,5.742738 "
                    + "c -13.957061,10.193383 -19.959334,20.4585 -20.754811,33.164299 "
                    + "0.361574,3.804589 0.216951,9.260133 0.795477,11.916165 "
                    + "1.44633,6.604101 1.807904,13.926142 1.301707,23.473411 "
                    + "l 0,25.124268 0,0";

    /* Members ------------------------------------------------------------------------------------*/
    private final IRestingEcgModel restingEcgModel;

    /**
     * Single data source shared by the averaged-curve controller, the three plane layouts, the
     * loop grid and the signal-list listener. It stays null until onResume binds it, and onPause
     * sets it back to null.
     */
    private final ObjectProperty<IImmutableSampleList2D> sampleList = new SimpleObjectProperty<>();
    /**
     * Drives the loop grid's visibility. It is false until onResume binds it to the license
     * service, so the grid starts hidden.
     */
    private final BooleanProperty hasVectorEcgLicense = new SimpleBooleanProperty();

    /* Settings */
    private final ObjectProperty<ELineWidth> lineWidth = new SimpleObjectProperty<>(ELineWidth.Normal);
    /**
     * Defaults for the style settings that every widget is bound to. Change them through the
     * public property accessors, not on the widgets.
     */
    private final ObjectProperty<EGridColor> gridColor = new SimpleObjectProperty<>(EGridColor.Grey);
    private final ObjectProperty<EGridColorLightness> gridColorLightness =
            new SimpleObjectProperty<>(EGridColorLightness.Normal);
    /**
     * Bound into the curve factory's lead labels, every curve group and the measurement tool's
     * starting size, so one setting scales all text.
     */
    private final DoubleProperty fontSize = new SimpleDoubleProperty(3.0);

    /**
     * Three-column, two-row grid holding all the views. It is kept as a field so
     * setGridSpacingWeight can replace its column weights later.
     */
    private final GridPane vectorGrid;

    /**
     * Plane layouts kept as fields because onResume, onPause and SelectVectorTool all bind their
     * properties after construction.
     */
    private final VectorLayout zyLayout;
    private final VectorLayout xyLayout;
    private final VectorLayout xzLayout;
    private final GridLayerLayout avgLayout;

    /**
     * Builds all widgets, binds them to the shared properties and lays them out. No data is shown
     * until onResume binds sampleList. The two flags decide whether the measurement tool and the
     * magnifier tools are installed.
     */
    public VectorEcgPane(final IRestingEcgModel restingEcgModel, boolean useMeasureTool, boolean useMagnifierTool) {
        this.restingEcgModel = restingEcgModel;
        final TimeLine timeLine = new TimeLine();

        // The averaged-curve widget is the reference for amplitude scaling: each plane widget's
        // mmPerY is later bound to this widget's curve group.
        WaveDataWidget avgWidget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
        final DefaultCurveLayerFactory<ECGCurveLayer> curveFactory = DefaultCurveLayerFactory.offlineFactory();
        // Only these markers are drawn on the averaged curves.
        curveFactory.addMarkersToDisplay(
                EMarker.PM_TRIGGER,
                EMarker.P_ONSET, EMarker.P_OFFSET,
                EMarker.QRS_ONSET, EMarker.QRS_OFFSET,
                EMarker.T_OFFSET);
        curveFactory.leadFontSizeProperty().bind(fontSize);
        avgLayout = new GridLayerLayout(avgWidget.getCurveGroup(), curveFactory, 1, 3);

        avgWidget.getCurveGroup().setCurveLayerLayout(avgLayout);
        avgWidget.getCurveGroup().setMetaDataInfoVisible(false);
        avgWidget.getCurveGroup().fontSizeProperty().bind(fontSize);
        avgWidget.gridColorLightnessProperty().bind(gridColorLightness);
        avgWidget.gridColorProperty().bind(gridColor);

        // Moves the averaged curves along the shared time line that is placed at the bottom of the
        // pane; the scroll handler on the averaged widget also receives this controller.
        final TimeLineDataController avgController = new TimeLineDataController(avgWidget.getCurveGroup(), timeLine);
        avgController.sampleDataProperty().bind(sampleList);

        // Find out how many dots there are on one centimeter
        final int pixelPerCmX = (int) Math.ceil(CanvasUtils.getDpiX() / 2.54);
        // Rounding up the conversion from dots per inch to dots per centimetre keeps the outline
        // margin at no less than one centimetre. Example: 96 dpi / 2.54 = 37.8, so the margin is
        // 38 px.
        final int pixelPerCmY = (int) Math.ceil(CanvasUtils.getDpiY() / 2.54);

        /* Left sagittal plane, zy layout */
        WaveDataWidget zyWidget = createAndConfigureWidget();
        zyLayout = new VectorLayout(zyWidget.getCurveGroup(),
                I18N.translate(VectorEcgPane.class, "VectorEcgPane.LeftSagittal.Text"), "Z", "Y");
        // Signal index 2 goes on the horizontal axis and index 1 on the vertical axis. Across the
        // three layouts, index 0 is labelled X, 1 is labelled Y and 2 is labelled Z.
        zyLayout.signalHIndexProperty().set(2);
        zyLayout.signalVIndexProperty().set(1);
        zyLayout.sampleList2DProperty().bind(sampleList);
        zyLayout.topToBottomProperty().set(true);
        zyLayout.lineWidthProperty().bind(lineWidth);

        zyWidget.getCurveGroup().setCurveLayerLayout(zyLayout);
        // Binding to the averaged widget means an amplitude change made through the scale tool
        // there rescales this plane view in the same way.
        zyWidget.getCurveGroup().mmPerYProperty().bind(avgWidget.getCurveGroup().mmPerYProperty());
        zyWidget.gridColorLightnessProperty().bind(gridColorLightness);
        zyWidget.gridColorProperty().bind(gridColor);

        /* Show Corpus */
        SVGPath zyPath = new SVGPath();
        zyPath.getStyleClass().add(CORPUS_CSS_STYLECLASS);
        zyPath.setContent(LEFT_SAGITTAL_CORPUS);

        // The outline path is stacked over the widget and pinned to its bottom-right corner, inset
        // by the one-centimetre margins from the right and the bottom.
        StackPane zyPane = new StackPane(zyWidget, zyPath);
        StackPane.setAlignment(zyPath, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(zyPath, new Insets(0, pixelPerCmX, pixelPerCmY, 0));

        /* Frontal plane, xy layout */
        WaveDataWidget xyWidget = createAndConfigureWidget();
        xyLayout = new VectorLayout(xyWidget.getCurveGroup(),
                I18N.translate(VectorEcgPane.class, "VectorEcgPane.Frontal.Text"), "X", "Y");
        // X is horizontal and Y is vertical, with the same top-to-bottom setting as the sagittal
        // view.
        xyLayout.signalHIndexProperty().set(0);
        xyLayout.signalVIndexProperty().set(1);
        xyLayout.topToBottomProperty().set(true);
        xyLayout.sampleList2DProperty().bind(sampleList);
        xyLayout.lineWidthProperty().bind(lineWidth);

        xyWidget.getCurveGroup().setCurveLayerLayout(xyLayout);
        xyWidget.getCurveGroup().mmPerYProperty().bind(avgWidget.getCurveGroup().mmPerYProperty());
        xyWidget.gridColorLightnessProperty().bind(gridColorLightness);
        xyWidget.gridColorProperty().bind(gridColor);

        /* Show Corpus */
        SVGPath xyPath = new SVGPath();
        xyPath.getStyleClass().add(CORPUS_CSS_STYLECLASS);
        xyPath.setContent(FRONTAL_CORPUS);

        StackPane xyPane = new StackPane(xyWidget, xyPath);
        StackPane.setAlignment(xyPath, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(xyPath, new Insets(0, pixelPerCmX, pixelPerCmY, 0));

        /* Horizontal plane, xz layout */
        WaveDataWidget xzWidget = createAndConfigureWidget();
        // The horizontal view does not set topToBottom, so it keeps whatever default VectorLayout
        // gives it.
        xzLayout = new VectorLayout(xzWidget.getCurveGroup(),
                I18N.translate(VectorEcgPane.class, "VectorEcgPane.Horizontal.Text"), "X", "Z");
        xzLayout.signalHIndexProperty().set(0);
        xzLayout.signalVIndexProperty().set(2);
        xzLayout.sampleList2DProperty().bind(sampleList);
        xzLayout.lineWidthProperty().bind(lineWidth);

        xzWidget.getCurveGroup().setCurveLayerLayout(xzLayout);
        xzWidget.getCurveGroup().mmPerYProperty().bind(avgWidget.getCurveGroup().mmPerYProperty());
        xzWidget.gridColorLightnessProperty().bind(gridColorLightness);
        xzWidget.gridColorProperty().bind(gridColor);

        /* Show Corpus */
        SVGPath xzPath = new SVGPath();
        xzPath.getStyleClass().add(CORPUS_CSS_STYLECLASS);
        xzPath.setContent(HORIZONTAL_CORPUS);

        StackPane xzPane = new StackPane(xzWidget, xzPath);
        StackPane.setAlignment(xzPath, Pos.BOTTOM_RIGHT);
        StackPane.setMargin(xzPath, new Insets(0, pixelPerCmX, pixelPerCmY, 0));

        /* Vector Loop Grid */
        VectorLoopGrid loopGrid = new VectorLoopGrid();
        // The loop grid reads the same sample list as the plane views, but it is only visible
        // while the license flag is true.
        loopGrid.visibleProperty().bind(hasVectorEcgLicense);
        loopGrid.sampleListProperty().bind(sampleList);

        /* Setup Grid */
        vectorGrid = new GridPane();
        vectorGrid.setId(VectorEcgPane.class.getSimpleName());
        vectorGrid.getStyleClass().add("vector-ecg-view");
        // The averaged curves fill the left column across both rows. The horizontal and frontal
        // views stack in the middle column; the loop grid sits above the sagittal view in the
        // right column.
        GridPane.setRowSpan(avgWidget, 2);
        vectorGrid.add(avgWidget, 0, 0);
        vectorGrid.add(xzPane, 1, 0);
        vectorGrid.add(xyPane, 1, 1);
        vectorGrid.add(loopGrid, 2, 0);
        vectorGrid.add(zyPane, 2, 1);

        // Column widths are percentage weights of 20/40/40, and the two rows split the height
        // evenly. setGridSpacingWeight replaces the column part.
        vectorGrid.getColumnConstraints().setAll(UIUtils.newColConstraint(20), UIUtils.newColConstraint(40),
                UIUtils.newColConstraint(40));
        vectorGrid.getRowConstraints().setAll(UIUtils.newRowConstraint(50), UIUtils.newRowConstraint(50));

        /* Tools */
        if (useMeasureTool) {
            // The tool gets the font size value at construction time, which is the default 3.0
            // here. Later changes to fontSize are not passed on through this argument.
            MeasurementTool measurementTool = new MeasurementTool(avgWidget.getCurveGroup().fontSizeProperty().get());
            measurementTool.installOn(avgWidget, true);
        }

        // Set up the scale tool and the scroll listeners that change the scale
        ScaleChangeTool scaleChangeTool = new ScaleChangeTool();
        // Installed only on the averaged widget. The plane widgets follow its amplitude through
        // the mmPerY bindings made above.
        scaleChangeTool.installOn(avgWidget, false);
        scaleChangeTool.getAmplitudes().addAll(
                EWaveWidgetAmplitude._10_mm_per_mV,
                EWaveWidgetAmplitude._20_mm_per_mV,
                EWaveWidgetAmplitude._40_mm_per_mV,
                EWaveWidgetAmplitude._80_mm_per_mV,
                EWaveWidgetAmplitude._160_mm_per_mV,
                EWaveWidgetAmplitude._320_mm_per_mV);
        scaleChangeTool.selectedAmplitudeProperty().set(EWaveWidgetAmplitude._20_mm_per_mV);

        scaleChangeTool.getSpeeds().addAll(
                EWaveWidgetSpeed._25_mm_per_s,
                EWaveWidgetSpeed._50_mm_per_s,
                EWaveWidgetSpeed._100_mm_per_s,
                EWaveWidgetSpeed._200_mm_per_s);
        scaleChangeTool.selectedSpeedProperty().set(EWaveWidgetSpeed._50_mm_per_s);

        // The averaged widget's handler also gets the curve group, controller and time line. The
        // plane widgets' handlers get only the scale tool, so scrolling over a plane view can
        // change the scale but cannot move the time line.
        avgWidget.setOnScroll(new WaveWidgetScrollHandler(avgWidget.getCurveGroup(), avgController, scaleChangeTool,
                timeLine));
        zyWidget.setOnScroll(new WaveWidgetScrollHandler(scaleChangeTool));
        xyWidget.setOnScroll(new WaveWidgetScrollHandler(scaleChangeTool));
        xzWidget.setOnScroll(new WaveWidgetScrollHandler(scaleChangeTool));

        // SelectVectorTool is an inner class that binds the three plane layouts in its
        // constructor, so it must be created after those layout fields are assigned.
        SelectVectorTool vectorTool = new SelectVectorTool();
        VBox sidebar = new VBox(scaleChangeTool, vectorTool);

        if (useMagnifierTool) {
            MagnifierTool avgMagnifierTool = new MagnifierTool();
            avgMagnifierTool.installOn(avgWidget, false);
            MagnifierTool zyMagnifierTool = new MagnifierTool();
            zyMagnifierTool.installOn(zyWidget, false);
            MagnifierTool xyMagnifierTool = new MagnifierTool();
            xyMagnifierTool.installOn(xyWidget, false);
            MagnifierTool xzMagnifierTool = new MagnifierTool();
            xzMagnifierTool.installOn(xzWidget, false);

            // Only the averaged widget's magnifier is placed in the sidebar. The three plane
            // magnifiers are switched solely by this listener, which copies its selected state to
            // them.
            avgMagnifierTool.selectedProperty().addListener((obs, oldValue, newValue) -> {
                zyMagnifierTool.setActive(newValue);
                xyMagnifierTool.setActive(newValue);
                xzMagnifierTool.setActive(newValue);
            });
            sidebar.getChildren().add(avgMagnifierTool);
        }

        setCenter(vectorGrid);
        setLeft(sidebar);
        setBottom(timeLine);

        getStyleClass().add("wavewidget");

        // Keeps the averaged layout's signal list in step with the data. A null value, for example
        // after onPause, gives an empty list instead of null.
        sampleList.addListener((obs, oldValue, newValue) -> {
            avgLayout.setSignalList(
                    newValue == null ? Collections.emptyList() : newValue.getMetaData().getSignalIds());
        });
    }

    /**
     * Creates a plane widget with the bandwidth, metadata, scale and scale-text overlays hidden,
     * and its font size bound to the shared setting.
     */
    private WaveDataWidget createAndConfigureWidget() {
        WaveDataWidget widget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
        widget.getCurveGroup().setBandwidthInfoVisible(false);
        widget.getCurveGroup().setMetaDataInfoVisible(false);
        widget.getCurveGroup().setScaleVisible(false);
        widget.getCurveGroup().setScaleTextVisible(false);
        widget.getCurveGroup().fontSizeProperty().bind(fontSize);
        return widget;
    }

    /**
     * Computes the value of the sampleList binding. It returns null if the lead configuration or
     * the averaged samples are missing, or if the derivation throws IllegalStateException. Any
     * other exception is not caught and reaches the caller.
     */
    private IImmutableSampleList2D createSampleList() {
        ELeadConfiguration leadConfig = restingEcgModel.leadconfigProperty().get();
        IImmutableSampleList2D averageData = restingEcgModel.averageSampleDataProperty().get();

        if (leadConfig == null || averageData == null) {
            return null;
        }

        try {
            // Derives the X/Y/Z signal set from the averaged samples; the plane layouts index into
            // this result by position.
            IImmutableSampleList2D xyzData = VectorUtils.calculateDerivedSignals(averageData);
            // Fill calculated parameters
            new VcgParameter().setSamples(xyzData);

            return xyzData;
        } catch (IllegalStateException ex) {
            LOG.warn("Data does not meet the correct requirements", ex);
            return null;
        }
    }

    /* ILifecycleComponent implementation */
    @Override
    public void onResume() {
        // The binding calls createSampleList again whenever the lead configuration or the averaged
        // sample data changes. The listener added to sampleList in the constructor makes each
        // change take effect at once.
        sampleList.bind(Bindings.createObjectBinding(this::createSampleList,
                restingEcgModel.leadconfigProperty(),
                restingEcgModel.averageSampleDataProperty()
        ));
        zyLayout.measurementsProperty().bind(restingEcgModel.measurementsProperty());
        xyLayout.measurementsProperty().bind(restingEcgModel.measurementsProperty());
        xzLayout.measurementsProperty().bind(restingEcgModel.measurementsProperty());

        // The license flag is bound only while resumed; before the first onResume it is false and
        // the loop grid stays hidden.
        hasVectorEcgLicense.bind(ServiceLookup.lookup(ILicenseService.class).optionProperty(EOption.VectorEcgCalculation));
    }

    @Override
    public void onPause() {
        // In JavaFX, setting a bound property throws, so each property is unbound before it is
        // cleared. Clearing sampleList also empties the averaged layout through the constructor's
        // listener.
        sampleList.unbind();
        sampleList.set(null);
        zyLayout.measurementsProperty().unbind();
        zyLayout.measurementsProperty().set(null);
        xyLayout.measurementsProperty().unbind();
        xyLayout.measurementsProperty().set(null);
        xzLayout.measurementsProperty().unbind();
        xzLayout.measurementsProperty().set(null);

        // The license flag is only unbound, not reset, so it keeps its last value while paused.
        hasVectorEcgLicense.unbind();
    }

    /* Simple Properties */
    public ObjectProperty<EGridColor> gridColorProperty() {
        return gridColor;
    }

    public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
        return gridColorLightness;
    }

    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    public ObjectProperty<ELineWidth> lineWidthProperty() {
        return lineWidth;
    }

    /* Public methods -----------------------------------------------------------------------------*/
    public void setGridSpacingWeight(final double weightPercentCol1, final double weightPercentCol2, final double weightPercentCol3) {
        vectorGrid.getColumnConstraints().setAll(UIUtils.newColConstraint(weightPercentCol1),
                UIUtils.newColConstraint(weightPercentCol2), UIUtils.newColConstraint(weightPercentCol3));
    }

    /**
     * Sidebar menu whose check items are bound one-way into all three plane layouts, so those
     * display properties can no longer be set directly on the layouts.
     */
    private class SelectVectorTool extends MenuButton {
        public SelectVectorTool() {
            super(null, SchillerIconViewFactory.createGlyph(ESchillerIcon.LOOPS));
            getStyleClass().addAll("sidebar-tool", "select-vector-tool");

            final CheckMenuItem pLoopItem = new CheckMenuItem(I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.PLoop.Text"));
            // Each check item starts selected, so P, QRS and T loops and arrows are shown until
            // the user turns them off.
            pLoopItem.setSelected(true);
            zyLayout.displayPVectorProperty().bind(pLoopItem.selectedProperty());
            xyLayout.displayPVectorProperty().bind(pLoopItem.selectedProperty());
            xzLayout.displayPVectorProperty().bind(pLoopItem.selectedProperty());

            final CheckMenuItem qrsLoopItem = new CheckMenuItem(I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.QRSLoop.Text"));
            qrsLoopItem.setSelected(true);
            zyLayout.displayQRSVectorProperty().bind(qrsLoopItem.selectedProperty());
            xyLayout.displayQRSVectorProperty().bind(qrsLoopItem.selectedProperty());
            xzLayout.displayQRSVectorProperty().bind(qrsLoopItem.selectedProperty());

            final CheckMenuItem tLoopItem = new CheckMenuItem(I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.TLoop.Text"));
            tLoopItem.setSelected(true);
            zyLayout.displayTVectorProperty().bind(tLoopItem.selectedProperty());
            xyLayout.displayTVectorProperty().bind(tLoopItem.selectedProperty());
            xzLayout.displayTVectorProperty().bind(tLoopItem.selectedProperty());

            final CheckMenuItem arrowsItem = new CheckMenuItem(I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.Arrows.Text"));
            arrowsItem.setSelected(true);
            zyLayout.displayArrowsProperty().bind(arrowsItem.selectedProperty());
            xyLayout.displayArrowsProperty().bind(arrowsItem.selectedProperty());
            xzLayout.displayArrowsProperty().bind(arrowsItem.selectedProperty());

            // Radio items in one toggle group choose the time segment. Each item carries the value
            // that is pushed to all three layouts.
            final ToggleGroup timeGroup = new ToggleGroup();
            final TimeMenuItem noTimeItem = new TimeMenuItem(0L, I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.NoTime.Text"));
            noTimeItem.setToggleGroup(timeGroup);

            final TimeMenuItem twoAndHalfMsItem = new TimeMenuItem(2500L, I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.2_5ms.Text"));
            twoAndHalfMsItem.setToggleGroup(timeGroup);

            final TimeMenuItem fiveMsItem = new TimeMenuItem(5000L, I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.5ms.Text"));
            fiveMsItem.setToggleGroup(timeGroup);

            final TimeMenuItem tenMsItem = new TimeMenuItem(10000L, I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.10ms.Text"));
            tenMsItem.setToggleGroup(timeGroup);

            final TimeMenuItem twentyMsItem = new TimeMenuItem(20000L, I18N.translate(SelectVectorTool.class,
                    "SelectVectorTool.20ms.Text"));
            twentyMsItem.setToggleGroup(timeGroup);

            // The initial selection happens before the listener is added, so it pushes nothing;
            // the layouts keep their own timeSegment until the user picks an item.
            timeGroup.selectToggle(noTimeItem);
            timeGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> {
                // A null toggle, meaning nothing is selected, fails this check, so the layouts
                // keep the last segment that was set.
                if (newValue instanceof TimeMenuItem) {
                    TimeMenuItem menuItem = (TimeMenuItem) newValue;
                    zyLayout.timeSegmentProperty().set(menuItem.getTimeSegment());
                    xyLayout.timeSegmentProperty().set(menuItem.getTimeSegment());
                    xzLayout.timeSegmentProperty().set(menuItem.getTimeSegment());
                }
            });

            getItems().addAll(pLoopItem, qrsLoopItem, tLoopItem, new SeparatorMenuItem(), arrowsItem,
                    new SeparatorMenuItem(), noTimeItem, twoAndHalfMsItem, fiveMsItem, tenMsItem, twentyMsItem);
        }

        /**
         * Radio menu item that carries the fixed time segment value it was created with. The
         * listener reads it through getTimeSegment.
         */
        private class TimeMenuItem extends RadioMenuItem {
            private final long timeSegment;

            public TimeMenuItem(long timeSegment, String text) {
                super(text);
                this.timeSegment = timeSegment;
            }

            public long getTimeSegment() {
                return timeSegment;
            }
        }
    }
}

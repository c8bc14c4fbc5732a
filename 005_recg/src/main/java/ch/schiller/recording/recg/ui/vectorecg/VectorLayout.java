/*
 * Draws ECG vector loops by plotting two signals from a 2D sample list against each other, one on
 * each axis, for the P, QRS and T segments; each segment is cut from the samples using its onset
 * and offset measurements. The constructor swaps any group layers in the host curve group layer
 * for one group holding an axis, a layout caption and a scale caption, and makes itself that
 * group's layout. createLayers then adds one vector layer per segment, and it must run before both
 * measurements and sample data are set, because updateData looks those layers up in the map.
 * Replacing either input rebuilds the segment views. layout computes one point of origin from the
 * QRS extent and passes it, through bindings, to the axis and to every vector layer.
 */
package ch.schiller.recording.recg.ui.vectorecg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.SampleList2DView;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.EHorizontalAlign;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.GroupLayer;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.TextLayer;
import ch.schiller.fx.components.wavewidget.layout.AbstractLayerLayout;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * The display options are properties that the child layers bind to, so changing one updates every
 * layer without any further call.
 */
public final class VectorLayout extends AbstractLayerLayout implements ICurveLayerLayout {

	/**
	 * Each constant pairs the measured signals that mark the start and end of its segment with its
	 * layer colour and depth. The visible property sits on the enum constant itself, so it is
	 * shared by every VectorLayout instance.
	 */
	protected enum EVector {
		// @formatter:off
		P(ECalculatedSignal.P_ON, ECalculatedSignal.P_OFF, Color.GREEN, EDepthOrder.CURVE.getLayerZ() - 2, false),
		/**
		 * Only QRS has direction arrows enabled, so the arrow option is bound only on the QRS
		 * layer.
		 */
		QRS(ECalculatedSignal.QRS_ON, ECalculatedSignal.QRS_OFF, Color.BLACK, EDepthOrder.CURVE.getLayerZ() - 1, true),
		/**
		 * T starts at the QRS offset, so its loop begins where the QRS loop ends. Its z is the
		 * highest of the three, QRS is in the middle and P is the lowest.
		 */
		T(ECalculatedSignal.QRS_OFF, ECalculatedSignal.T_OFF, Color.RED, EDepthOrder.CURVE.getLayerZ(), false);
		// @formatter:on

		private final BooleanProperty visible = new SimpleBooleanProperty();
		private final ISignal onSignal;
		private final ISignal offSignal;
		private final Color color;
		private final int layerZ;
		/**
		 * When false, createLayers leaves the layer's arrow property unbound.
		 */
		private final boolean supportingDirectionArrow;

		private EVector(final ISignal onSignal, final ISignal offSignal, final Color color, final int layerZ,
				final boolean supportingDirectionArrow) {
			this.onSignal = onSignal;
			this.offSignal = offSignal;
			this.color = color;
			this.layerZ = layerZ;
			this.supportingDirectionArrow = supportingDirectionArrow;
		}

		public ISignal getOnSignal() {
			return this.onSignal;
		}

		public ISignal getOffSignal() {
			return this.offSignal;
		}

		public Color getColor() {
			return this.color;
		}

		public int getLayerZ() {
			return this.layerZ;
		}

		public boolean isSupportingDirectionArrow() {
			return this.supportingDirectionArrow;
		}
	}

	/**
	 * Host layer that supplies the font size and mm per Y. The constructor removes its existing
	 * group layers.
	 */
	private final CurveGroupLayer curveGroupLayer;
	/**
	 * Index into the sample metadata's signal list that picks the horizontal signal. The next
	 * field picks the vertical one.
	 */
	private final IntegerProperty signalHIndex = new SimpleIntegerProperty();
	private final IntegerProperty signalVIndex = new SimpleIntegerProperty();
	private final BooleanProperty leftToRight = new SimpleBooleanProperty( true );
	/**
	 * When false, the count along that axis is mirrored in getPointOfOrigin. The default of false
	 * therefore flips the vertical axis.
	 */
	private final BooleanProperty topToBottom = new SimpleBooleanProperty( false );
	private final ObjectProperty<ISampleList2D> sampleData = new SimpleObjectProperty<>();
	private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>();
	/**
	 * Written only by layout and read through bindings by the axis and the vector layers.
	 */
	private final ObjectProperty<Point2D> pointOfOrigin = new SimpleObjectProperty<>();
	private final ObjectProperty<ELineWidth> lineWidth = new SimpleObjectProperty<>( ELineWidth.Normal );
	private final BooleanProperty displayArrows = new SimpleBooleanProperty( true );
	/**
	 * Marker spacing. A value of 0 or less drops the per-marker part of the caption, and any other
	 * value is shown divided by 1000.
	 */
	private final LongProperty timeSegment = new SimpleLongProperty( 0L );

	/**
	 * Filled only by createLayers and empty until then.
	 */
	private final Map<EVector,VectorLayer> vectorLayers = new EnumMap<>( EVector.class );

	private final GroupLayer groupLayer;
	private final AxisLayer axisLayer;
	private final TextLayer timeInfoLayer;

	public VectorLayout( final CurveGroupLayer curveGroupLayer, final String layoutText, final String descH, final String descV ) {
		this.curveGroupLayer = curveGroupLayer;

		// remove all existing group layers
		for ( final IDrawingLayer layer : curveGroupLayer.getLayers( GroupLayer.class, false ) ) {
			curveGroupLayer.removeLayer( layer );
		}

		// ********** create horizontal/vertical axis **********
		this.axisLayer = new AxisLayer( descH, descV );
		this.axisLayer.mmPerYProperty().bind( curveGroupLayer.mmPerYProperty() );
		this.axisLayer.pointOfOriginProperty().bind( this.pointOfOrigin );
		this.axisLayer.leftToRightProperty().bind( this.leftToRight );
		this.axisLayer.topToBottomProperty().bind( this.topToBottom );
		this.axisLayer.fontSizeProperty().bind( curveGroupLayer.fontSizeProperty() );
		this.axisLayer.lineWidthProperty().bind( this.lineWidth );

		// ********** create layout info text **********
		final TextLayer textLayer = new TextLayer( layoutText );
		textLayer.setHorizontalAlign( EHorizontalAlign.RIGHT );
		textLayer.setVerticalAlign( EVerticalAlign.TOP );
		// Insets run top, right, bottom, left, so the caption sits 10 in from the top and right
		// edges.
		textLayer.setInsets( new Insets( 10, 10, 0, 0 ) );
		textLayer.fontSizeProperty().bind( curveGroupLayer.fontSizeProperty() );

		// ********** create time info text **********
		this.timeInfoLayer = new TextLayer();
		this.timeInfoLayer.setHorizontalAlign( EHorizontalAlign.RIGHT );
		this.timeInfoLayer.setVerticalAlign( EVerticalAlign.BOTTOM );
		// This caption mirrors the one above, sitting 10 in from the bottom and right edges.
		this.timeInfoLayer.setInsets( new Insets( 0, 10, 10, 0 ) );
		this.timeInfoLayer.fontSizeProperty().bind( curveGroupLayer.fontSizeProperty() );
		// The caption text is set only from these two listeners, so it first appears when either
		// value changes.
		this.curveGroupLayer.mmPerYProperty().addListener( ( obs, oldValue, newValue ) -> this.updateTimeInfoText() );
		this.timeSegment.addListener( ( obs, oldValue, newValue ) -> this.updateTimeInfoText() );

		// ************************************************************
		this.groupLayer = new GroupLayer();
		// The group hands its child positioning to this object's layout method.
		this.groupLayer.setLayout( this );

		// The axis is added at CURVE depth, the layout caption at MEASURE depth and the scale
		// caption at SCALE depth.
		curveGroupLayer.addLayer( EDepthOrder.CURVE.getLayerZ(), this.groupLayer );
		this.groupLayer.addLayer( EDepthOrder.CURVE.getLayerZ(), this.axisLayer );
		this.groupLayer.addLayer( EDepthOrder.MEASURE.getLayerZ(), textLayer );
		this.groupLayer.addLayer( EDepthOrder.SCALE.getLayerZ(), this.timeInfoLayer );

		// Replacing either input triggers a rebuild even while the other input is still null. In
		// that case the existing layers are cleared.
		this.measurements.addListener( ( InvalidationListener ) ( obs ) -> this.updateData() );
		this.sampleData.addListener( ( InvalidationListener ) ( obs ) -> this.updateData() );
	}

	private void updateTimeInfoText() {
		// Rounds half up to one decimal before formatting, so 10.25 becomes 10.3.
		final BigDecimal mmPerY = BigDecimal.valueOf( this.curveGroupLayer.getMmPerY() ).setScale( 1, RoundingMode.HALF_UP );
		String timeInfoText = I18N.translate( VectorLayout.class, "VectorLayout.MmPerMV.Text", mmPerY.doubleValue() );

		if ( this.timeSegment.get() > 0L ) {
			timeInfoText += " , ";
			// Converts to one decimal, so a segment of 2500 gives 2.5 and 1234 gives 1.2.
			final BigDecimal msPerMarker = BigDecimal.valueOf( this.timeSegment.get() / 1_000.0d ).setScale( 1, RoundingMode.HALF_UP );
			timeInfoText += I18N.translate( VectorLayout.class, "VectorLayout.MsPerMarker.Text", msPerMarker.doubleValue() );
		}

		this.timeInfoLayer.setText( timeInfoText );
	}

	public ObjectProperty<ISampleList2D> sampleList2DProperty() {
		return this.sampleData;
	}

	@Override
	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
		return this.measurements;
	}

	public IntegerProperty signalHIndexProperty() {
		return this.signalHIndex;
	}

	public IntegerProperty signalVIndexProperty() {
		return this.signalVIndex;
	}

	public BooleanProperty leftToRightProperty() {
		return this.leftToRight;
	}

	public BooleanProperty topToBottomProperty() {
		return this.topToBottom;
	}

	/**
	 * Returns the property held by the enum constant, so binding it affects every layout instance.
	 */
	public BooleanProperty displayPVectorProperty() {
		return EVector.P.visible;
	}

	public BooleanProperty displayQRSVectorProperty() {
		return EVector.QRS.visible;
	}

	public BooleanProperty displayTVectorProperty() {
		return EVector.T.visible;
	}

	public BooleanProperty displayArrowsProperty() {
		return this.displayArrows;
	}

	public LongProperty timeSegmentProperty() {
		return this.timeSegment;
	}

	public ObjectProperty<ELineWidth> lineWidthProperty() {
		return this.lineWidth;
	}

	/**
	 * Can be called more than once: it first detaches the layers from the earlier call, then
	 * builds fresh ones. The new layers get no sample data until the measurements or the sample
	 * data are next replaced.
	 */
	public void createLayers() {
		for ( final VectorLayer vectorLayer : this.vectorLayers.values() ) {
			this.groupLayer.removeLayer( vectorLayer );
		}
		this.vectorLayers.clear();

		for ( final EVector vector : EVector.values() ) {
			final VectorLayer vectorLayer = new VectorLayer();
			vectorLayer.mmPerYProperty().bind( this.curveGroupLayer.mmPerYProperty() );
			vectorLayer.pointOfOriginProperty().bind( this.pointOfOrigin );
			vectorLayer.leftToRightProperty().bind( this.leftToRight );
			vectorLayer.topToBottomProperty().bind( this.topToBottom );
			// The colour is set once rather than bound.
			vectorLayer.colorProperty().set( vector.getColor() );
			vectorLayer.signalHIndexProperty().bind( this.signalHIndex );
			vectorLayer.signalVIndexProperty().bind( this.signalVIndex );
			vectorLayer.lineWidthProperty().bind( this.lineWidth );

			if ( vector.isSupportingDirectionArrow() ) {
				vectorLayer.displayArrowsProperty().bind( this.displayArrows );
			}

			vectorLayer.timeSegmentProperty().bind( this.timeSegment );
			vectorLayer.visibleProperty().bind( vector.visible );

			// Each layer is added at its segment's z, so the loops stack P, then QRS, then T.
			this.groupLayer.addLayer( vector.getLayerZ(), vectorLayer );
			this.vectorLayers.put( vector, vectorLayer );
		}
	}

	@Override
	public void layout( final IDrawingLayer drawingLayer ) {
		final Rect2D bounds = drawingLayer.getBounds();
		// The origin is recomputed from the current bounds and QRS data on every layout. The bound
		// layers pick it up before their bounds are set below.
		this.pointOfOrigin.set( this.getPointOfOrigin( bounds ) );

		// Iterates a copy of the child list rather than the live one, and the set drops any
		// duplicates.
		for ( final IDrawingLayer layer : new HashSet<>( this.groupLayer.getLayers( false ) ) ) {
			layer.setBounds( bounds ); // update axis marks and signal layers
		}
	}

	private Point2D getPointOfOrigin( final Rect2D bounds ) {
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		// Only the QRS segment decides the origin; the P and T loops are drawn relative to it.
		final SampleList2DView view = this.createSampleListView( EVector.QRS );

		if ( view != null ) {
			final ISampleList samplesH = view.getSampleList( view.getMetaData().getSignal( this.signalHIndex.get() ) );
			final ISampleList samplesV = view.getSampleList( view.getMetaData().getSignal( this.signalVIndex.get() ) );

			// Scans every sample in the view and skips invalid ones on each axis separately.
			for ( int sampleIdx = 0; sampleIdx < view.getSampleCount(); ++sampleIdx ) {
				if ( samplesH.isSampleValid( sampleIdx ) ) {
					final int value = samplesH.getValue( sampleIdx );
					minX = Math.min( minX, value );
					maxX = Math.max( maxX, value );
				}

				if ( samplesV.isSampleValid( sampleIdx ) ) {
					final int value = samplesV.getValue( sampleIdx );
					minY = Math.min( minY, value );
					maxY = Math.max( maxY, value );
				}
			}
		} else {
			// A null view means there are no measurements or no samples. Zeroing gives delta 0,
			// which centres both axes.
			minX = 0;
			maxX = 0;
			minY = 0;
			maxY = 0;
		}

		// An axis without any valid sample is treated like no data on that axis.
		if ( minX > maxX ) {
			// When no sample was valid, min is still MAX_VALUE and max is still MIN_VALUE, so
			// zeroing them gives delta 0 and centres this axis.
			minX = 0;
			maxX = 0;
		}

		if ( minY > maxY ) {
			minY = 0;
			maxY = 0;
		}

		// The pixel-per-centimetre scale comes from the axis layer, so the origin snaps to the
		// same grid that the axis draws.
		final double x = this.getPointOfOrigin( bounds.getWidth(), bounds.getX(), this.axisLayer.getPixelPerCentimeterX(), minX, maxX,
				this.leftToRight.get() );
		final double y = this.getPointOfOrigin( bounds.getHeight(), bounds.getY(), this.axisLayer.getPixelPerCentimeterY(), minY, maxY,
				this.topToBottom.get() );

		return new Point2D( x, y );
	}

	/**
	 * Returns the origin on one axis, snapped to whole centimetres counted from leftTop.
	 */
	private double getPointOfOrigin( final double heightWidth, final double leftTop, final double pixelPerCm, final int min, final int max,
			final boolean leftToRightOrTopToBottom ) {
		// compute number of basic scale unit (1 cm = 10mm)
		int count;
		// Whole centimetres that fit in the span, so 400 px at 40 px per cm gives 10.
		final int maxCount = (int) ( heightWidth / pixelPerCm );
		final int delta = max - min;

		// With delta 0 the origin is centred, so a maxCount of 10 gives count 5.
		if ( delta == 0 ) {
			// center data
			count = maxCount / 2;
		} else if ( delta >= max ) {
			// place the point of origin proportionally to the share of the negative range
			final float minPercent = ( min * 100.0f / delta ) * -1.0f;
			// delta >= max reduces to min <= 0, so this branch handles data that reaches zero or
			// below. minPercent is the share of the range below zero: min -100 and max 300 give
			// 25. The origin falls inside a one-centimetre margin on each side: 40 + (400 - 80) *
			// 0.25 = 120, which rounds to count 3. If every value is negative the share exceeds
			// 100, and count can then exceed maxCount.
			final double poe = pixelPerCm + ( heightWidth - ( 2 * pixelPerCm ) ) * minPercent / 100.0d;

			count = (int) (Math.round( poe / pixelPerCm ));
		} else if ( delta > 0 ) {
			// All values are positive, so the origin goes one centimetre in from the start edge.
			count = 1;
		} else {
			// Reached only with a negative delta, and puts the origin at the far whole-centimetre
			// edge.
			count = maxCount;
		}

		// if alignment bottom/right default scale is invert
		if ( !leftToRightOrTopToBottom ) {
			// Counts from the opposite edge instead, so count 3 of 10 becomes 7.
			count = maxCount - count;
		}

		// For a count of 1 or more this equals leftTop + pixelPerCm * count, so 3 * 40 gives
		// leftTop + 120. A count of 0 gives leftTop + 1.
		return leftTop + Math.max( 0, ( pixelPerCm * count ) - 1.0d ) + 1.0d;
	}

	private void updateData() {
		// Views can be built only when both inputs are present. Otherwise the data of every
		// existing layer is cleared.
		if ( ( this.measurements.get() == null ) || ( this.sampleData.get() == null ) ) {
			// reset sample data if measurements or sample data are missing
			this.vectorLayers.forEach( ( v, layer ) -> layer.sampleDataProperty().set( null ) );
		} else {
			// create sample list view for every vector
			for ( final EVector vector : EVector.values() ) {
				final SampleList2DView view = this.createSampleListView( vector );
				// The map lookup yields null if createLayers has not run, so this branch requires
				// createLayers to have run first.
				this.vectorLayers.get( vector ).sampleDataProperty().set( view );
			}
			// Requests a new layout so the origin and the layer bounds follow the new data.
			this.groupLayer.layoutLayers();
		}
	}

	/**
	 * Returns null when there are no inputs, and an empty view when the segment's onset or offset
	 * has no measurement. Otherwise it returns a window over the shared samples.
	 */
	private SampleList2DView createSampleListView( final EVector vector ) {
		if ( ( this.measurements.get() == null ) || ( this.sampleData.get() == null ) ) {
			return null;
		}

		final Measurement onMeasurement = this.measurements.get().get( vector.getOnSignal() );
		final Measurement offMeasurement = this.measurements.get().get( vector.getOffSignal() );

		if ( ( onMeasurement == null ) || ( offMeasurement == null ) ) {
			// empty view when no measurements defined
			return new SampleList2DView( this.sampleData.get(), 0, 0 );
		} else {
			final int offset = onMeasurement.getValue();
			// An onset of 120 and an offset of 220 give offset 120 and length 100. An offset
			// before the onset is passed on as a negative length.
			final int length = offMeasurement.getValue() - onMeasurement.getValue();

			return new SampleList2DView( this.sampleData.get(), offset, length );
		}
	}

	// ******************** ICurveLayerLayout ********************
	@Override
	public void setSignalList( final List<? extends ISignal> signals ) {
		// Every curve-oriented query of ICurveLayerLayout throws here, so callers that hold this
		// object as a curve layout must not use these queries.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ISignal> getSignalList() {
		throw new UnsupportedOperationException();
	}

	@Override
	public double getLayoutWidth() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Rect2D getLayoutBounds( final int timeInMs, final ISignal signal ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Rect2D getLayoutBounds( final IEcgCurveLayer layer ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDisplayableDuration() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDisplayedDuration() {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<IEcgCurveLayer> getLayersBySignal( final ISignal signal ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ObservableList<IEcgCurveLayer> getEcgCurveLayers() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLineCountPerSignal() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Integer getTimeForCoordinate( final Point2D coordinate ) {
		// Likewise unsupported: the loop points come from pairs of signal values, and there is no
		// time axis to map.
		throw new UnsupportedOperationException();
	}

	@Override
	public Point2D getCoordinateForTime( final int timeInMs, final ISignal signal ) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long calcStartTimeToCenterSample( final int sampleIndex ) {
		throw new UnsupportedOperationException();
	}
}

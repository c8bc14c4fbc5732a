package ch.schiller.recording.ui;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.LeadOrderUtil;
import ch.schiller.fx.components.wavewidget.ICurveGroupController;
import ch.schiller.fx.components.wavewidget.SimpleDataController;
import ch.schiller.fx.components.wavewidget.TimeLineDataController;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.SwipeEvent;
import javafx.scene.layout.BorderPane;

/**
 * Pane showing the opened offline ECG (Event).
 */
public class OfflineEcgView extends BorderPane
{
	private final ObjectProperty<ELeadConfiguration> leadConfiguration = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
	private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>(ELeadOrder.STANDARD);
	private final ObjectProperty<EViewLayout> layout = new SimpleObjectProperty<>(EViewLayout.Undefined);

	private final ObservableList<EMarker> displayedMarkers = FXCollections.observableArrayList();

	private final ObservableList<ISignal> displayedLeads = FXCollections.observableArrayList();
	/**
	 * A read-only view that reflects every change made to displayedLeads.
	 */
	private final ObservableList<ISignal> readOnlyDisplayedLeads = FXCollections.unmodifiableObservableList(displayedLeads);
	private final ObjectProperty<EVerticalAlign> leadTitleVAlign = new SimpleObjectProperty<>(EVerticalAlign.CENTER);

	private final BooleanProperty supportRotateLeads = new SimpleBooleanProperty();

	private final WaveDataWidget waveDataWidget;
	private final ICurveGroupController waveDataWidgetController;
	private final GridLayerLayout curveGridLayout;
	private final DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory;

	private final ObservableValue<EViewLayout> nineLeadLayout;
	private final ObservableValue<EViewLayout> twelveLeadLayout;

	private final TimeLine timeline;
	
	/**
	 * Position in the ordered signal list of the first displayed signal. Only the rotate methods
	 * change it.
	 */
	private int startSignalIndex = 0;

	/**
	 * Creates and returns a new view with a time line below the curves.
	 *
	 * @param nineLeadLayout Property for the 9 lead layout.
	 * @param twelveLeadLayout Property for the 12 lead layout.
	 * @param speed The property for the current display speed.
	 * @param amplitude The property for the current display amplitude.
	 *
	 * @return The new created view instance, never {@code null}.
	 */
	public static OfflineEcgView createOfflineViewWithTimeline(
		ObservableValue<EViewLayout> nineLeadLayout,
		ObservableValue<EViewLayout> twelveLeadLayout,
		ObservableValue<EWaveWidgetSpeed> speed,
		ObservableValue<EWaveWidgetAmplitude> amplitude)
	{
		// One TimeLine instance serves as the controller's time source and as the visible bar
		// below the curves, so moving either one moves the other.
		final TimeLine timeline = new TimeLine();

		OfflineEcgView view = new OfflineEcgView(
			curveGroup -> new TimeLineDataController(curveGroup, timeline),
			nineLeadLayout,
			twelveLeadLayout,
			speed, amplitude,
			timeline);
		view.setBottom(timeline);

		return view;
	}

	/**
	 * Creates and returns a new view without a time line display.
	 *
	 * @param nineLeadLayout Property for the 9 lead layout.
	 * @param twelveLeadLayout Property for the 12 lead layout.
	 * @param speed The property for the current display speed.
	 * @param amplitude The property for the current display amplitude.
	 *
	 * @return The new created view instance, never {@code null}.
	 */
	public static OfflineEcgView createOfflineView(ObservableValue<EViewLayout> nineLeadLayout,
		ObservableValue<EViewLayout> twelveLeadLayout,
		ObservableValue<EWaveWidgetSpeed> speed,
		ObservableValue<EWaveWidgetAmplitude> amplitude)
	{
		// This view and the next also get their own TimeLine, but it is never added to the scene.
		// Timeline calls such as scrollLeft or showTimelineAlways then act on a detached instance
		// instead of failing.
		return new OfflineEcgView(
			curveGroup -> new SimpleDataController(curveGroup),
			nineLeadLayout,
			twelveLeadLayout,
			speed, amplitude,
			new TimeLine());
	}

	/**
	 * Creates and returns a new view.
	 *
	 * @param dataControllerFactory Creates the data controller to use, must not be {@code null}.
	 * @param nineLeadLayout Property for the 9 lead layout.
	 * @param twelveLeadLayout Property for the 12 lead layout.
	 * @param speed The property for the current display speed.
	 * @param amplitude The property for the current display amplitude.
	 *
	 * @return The new created view instance, never {@code null}.
	 */
	public static OfflineEcgView createOfflineView(Function<CurveGroupLayer, ICurveGroupController> dataControllerFactory,
		ObservableValue<EViewLayout> nineLeadLayout,
		ObservableValue<EViewLayout> twelveLeadLayout,
		ObservableValue<EWaveWidgetSpeed> speed,
		ObservableValue<EWaveWidgetAmplitude> amplitude)
	{
		return new OfflineEcgView(
			dataControllerFactory,
			nineLeadLayout,
			twelveLeadLayout,
			speed, amplitude,
			new TimeLine());
	}

	/**
	 * Creates and returns a new view with the given data controller.
	 *
	 * @param dataControllerFactory Creates the data controller to use.
	 * @param nineLeadLayout Property for the 9 lead layout.
	 * @param twelveLeadLayout Property for the 12 lead layout.
	 * @param speed The property for the current display speed.
	 * @param amplitude The property for the current display amplitude.
	 * @param timeline The time line to use, must not be {@code null}.
	 */
	@SuppressWarnings("unchecked")
	private OfflineEcgView(Function<CurveGroupLayer, ICurveGroupController> dataControllerFactory,
		ObservableValue<EViewLayout> nineLeadLayout,
		ObservableValue<EViewLayout> twelveLeadLayout,
		ObservableValue<EWaveWidgetSpeed> speed,
		ObservableValue<EWaveWidgetAmplitude> amplitude,
		TimeLine timeline)
	{
		// The timeline is checked first because every public scroll method and showTimelineAlways
		// dereference it.
		this.timeline = Objects.requireNonNull(timeline);
		this.nineLeadLayout = Objects.requireNonNull(nineLeadLayout);
		this.twelveLeadLayout = Objects.requireNonNull(twelveLeadLayout);

		this.curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
		// The factory starts from the property's initial value (CENTER), before any layer exists.
		// Later changes go through updateLeadTitleVAlignment.
		this.curveLayerFactory.setTitleVAlign(getLeadTitleVAlign());

		this.waveDataWidget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
		// The grid starts at 1 x 1 and only gets real dimensions once a lead configuration yields
		// a layout.
		this.curveGridLayout = new GridLayerLayout(this.waveDataWidget.getCurveGroup(), this.curveLayerFactory, 1, 1);
		this.waveDataWidget.getCurveGroup().setCurveLayerLayout(this.curveGridLayout);
		this.waveDataWidget.getStyleClass().add("wavewidget");
		this.waveDataWidgetController = dataControllerFactory.apply(this.waveDataWidget.getCurveGroup());

		setCenter(this.waveDataWidget);

		installListeners(speed, amplitude);
	}

	private void installListeners(ObservableValue<EWaveWidgetSpeed> speed, ObservableValue<EWaveWidgetAmplitude> amplitude)
	{
		nineLeadLayout.addListener(e ->
			{
				updateLayout();
				updateSignalsOnLayout();
				updateSupportRotateLeadsProperty();
			});
		twelveLeadLayout.addListener(e ->
			{
				updateLayout();
				updateSignalsOnLayout();
				updateSupportRotateLeadsProperty();
			});
		layout.addListener(e -> updateCurveLayout());
		// Each setting gets a listener and is also applied once now. Speed and amplitude must
		// already hold a value here, because getValue is dereferenced immediately.
		speed.addListener((observable, oldValue, newValue) -> updateSpeed(newValue.getSpeed()));
		updateSpeed(speed.getValue().getSpeed());
		amplitude.addListener((observable, oldValue, newValue) -> updateAmplitude(newValue.getAmplitude()));
		updateAmplitude(amplitude.getValue().getAmplitude());

		// updateLayout has to run first. Both updateSignalsOnLayout and
		// updateSupportRotateLeadsProperty read the row and signal counts of the current layout.
		leadConfiguration.addListener(e ->
			{
				updateLayout();
				updateSignalsOnLayout();
				updateSupportRotateLeadsProperty();
			});
		leadOrder.addListener(e ->
			{
				updateSignalsOnLayout();
			});
			
		// Scrolling moves the timeline start time, so it is only wired up when the controller
		// follows that timeline.
		if (waveDataWidgetController instanceof TimeLineDataController)
		{
			waveDataWidget.setOnScroll(event -> scroll(event));
		}
		setOnSwipeDown(event -> swipeDown(event));
		setOnSwipeUp(event -> swipeUp(event));
		setOnSwipeLeft(event -> swipeLeft(event));
		setOnSwipeRight(event -> swipeRight(event));
		
		leadTitleVAlign.addListener(e -> updateLeadTitleVAlignment());
		
		displayedMarkers.addListener((ListChangeListener<EMarker>) e ->
		{
			updateMarkerLayers();
		});
	}

	private void updateLeadTitleVAlignment()
	{
		// The factory setting only reaches layers created from now on. Existing layers have to be
		// updated one by one below.
		this.curveLayerFactory.setTitleVAlign(leadTitleVAlign.get());
		// Inform the curve layers already created to display the changed vertical alignment.
		for (IEcgCurveLayer layer : waveDataWidget.getCurveLayers())
		{
			layer.setTitleVAlign(leadTitleVAlign.get());
		}
	}

	private void updateMarkerLayers()
	{
		// All layers are rebuilt so that the new marker set reaches them through the factory.
		this.curveLayerFactory.addMarkersToDisplay(displayedMarkers.toArray(new EMarker[displayedMarkers.size()]));
		waveDataWidget.getCurveGroup().getCurveLayerLayout().createLayers();
	}

	/**
	 * @return All markers to be displayed in an ECG layer. Can be freely modified.
	 */
	public ObservableList<EMarker> getDisplayedMarkers()
	{
		return displayedMarkers;
	}

	private void updateLayout()
	{
		// The lead count of the configuration selects which injected layout applies. Any count
		// other than 9 or 12 gives Undefined.
		switch (leadConfiguration.get().getLeadGroup().getNumberOfLeads())
		{
			case 9 -> layout.set(nineLeadLayout.getValue());
			case 12 -> layout.set(twelveLeadLayout.getValue());
			default -> layout.set(EViewLayout.Undefined);
		}
	}

	private void updateCurveLayout()
	{
		curveGridLayout.setColumnCount(layout.get().getColumnCount());
		curveGridLayout.setRowCount(layout.get().getRowCount());
	}

	private void updateSpeed(double speed)
	{
		waveDataWidget.getCurveGroup().setMmPerSecond(speed);
	}
 
	private void updateAmplitude(double amplitude)
	{
		waveDataWidget.getCurveGroup().setMmPerY(amplitude);
	}

	private void updateSupportRotateLeadsProperty()
	{
		switch (leadConfiguration.get().getLeadGroup().getNumberOfLeads())
		{
			// Rotation is only offered when the layout shows fewer signals than the configuration
			// has. For example, 12 leads in a 6-signal layout gives true.
			case 9 -> supportRotateLeads.set(layout.get().getSignalCount() < 9);
			case 12 -> supportRotateLeads.set(layout.get().getSignalCount() < 12);
			default -> supportRotateLeads.set(false);
		}
	}

	/**
	 * @return Current signals displayed. Can not be modified.
	 */
	public ObservableList<ISignal> getUnmodifiableDisplayedSignals()
	{
		return readOnlyDisplayedLeads;
	}

	/**
	 * @return The property with the layout to use for recording signals.
	 */
	public ReadOnlyObjectProperty<EViewLayout> layoutProperty()
	{
		return layout;
	}

	/**
	 * @return Where to display the title of the camera leads.
	 */
	public final EVerticalAlign getLeadTitleVAlign()
	{
		return leadTitleVAlign.get();
	}

	/**
	 * Defined where to display the title of the camera leads.
	 */
	public void setLeadTitleVAlign(EVerticalAlign valign)
	{
		leadTitleVAlign.set(valign);
	}

	/**
	 * @return The property where to display the camera lead titles in the curve layer.
	 */
	public ObjectProperty<EVerticalAlign> leadTitleVAlignProperty()
	{
		return leadTitleVAlign;
	}

	/**
	 * @return The lead configuration.
	 */
	public ELeadConfiguration getLeadConfiguration()
	{
		return leadConfiguration.get();
	}

	/**
	 * Defines the lead configuration.
	 */
	public void setLeadConfiguration(ELeadConfiguration leadConfiguration)
	{
		this.leadConfiguration.set(leadConfiguration);
	}

	/**
	 * @return The property of the lead configuration used.
	 */
	public ObjectProperty<ELeadConfiguration> leadConfigurationProperty()
	{
		return leadConfiguration;
	}

	/**
	 * @return The lead order.
	 */
	public ELeadOrder getLeadOrder()
	{
		return leadOrder.get();
	}

	/**
	 * Defines the lead order.
	 */
	public void setLeadOrder(ELeadOrder leadOrder)
	{
		this.leadOrder.set(leadOrder);
	}

	/**
	 * @return The property of the lead order used.
	 */
	public ObjectProperty<ELeadOrder> leadOrderProperty()
	{
		return leadOrder;
	}

	/**
	 * @return {@code True} if current lead configuration supports rotation of leads, otherwise {@code false}.
	 */
	public ReadOnlyBooleanProperty supportRotateLeadsProperty()
	{
		return supportRotateLeads;
	}

	/**
	 * @return A property which defines if the time line is always visible (even if there is enough capacity).  
	 */
	public BooleanProperty showTimelineAlways()
	{
		return timeline.showAlwaysProperty();
	}

	private void scroll(ScrollEvent scrollEvent)
	{
		if (scrollEvent.getTouchCount() != 1) // Only single touch scrolling is handled.
		{
			return;
		}
		
		double pixelScrolled = scrollEvent.getDeltaX();
		
		// Without layers or samples there is nothing to scroll. This check also guards the get(0)
		// below.
		if (waveDataWidget.getCurveGroup().getCurveLayerLayout().getEcgCurveLayers().isEmpty() || waveDataWidgetController.getSampleData() == null ||
			waveDataWidgetController.getSampleData().getSampleCount() == 0)
		{
			return;
		}
	
		// The first layer's pixel-to-time factor is used for all layers, since speed is set once
		// on the whole curve group.
		double scrollDelta = waveDataWidget.getCurveGroup().getCurveLayerLayout().getEcgCurveLayers().get(0).getPixelInMilliseconds(pixelScrolled);
		// The delta is subtracted, so dragging to the right reveals earlier time.
		int newStartTime = (int) Math.round(timeline.startTimeProperty().get() - scrollDelta);

		// Limit scrolling to the event limit start (0) and the end of the event.
		newStartTime = Math.max(0, (Math.min(timeline.durationProperty().get() - timeline.displayedDurationProperty().get(), newStartTime)));
		
		// When the event is shorter than the displayed duration, the clamp yields 0. For example,
		// a duration of 5000 and a displayed duration of 10000 gives max(0, -5000).
		timeline.startTimeProperty().set(newStartTime);
	}
	
	/**
	 * Displays the signals starting at the current start signal index, using the lead order defined.
	 */
	private void updateSignalsOnLayout()
	{
		List<ISignal> ecgSignals = LeadOrderUtil.getSignalsForLeadConfiguration(getLeadConfiguration(), getLeadOrder(), layout.get().getRowCount());
		List<ISignal> displayedSignals = new ArrayList<>();

		for (int i = 0; i < layout.get().getSignalCount(); i++)
		{
			// The modulo applies only to startSignalIndex, so indices are not wrapped around. Once
			// past the end of the list, fewer signals than the layout holds are shown.
			int signalIdx = i + startSignalIndex % ecgSignals.size();
			if (signalIdx >= ecgSignals.size())
			{
				break;
			}
			
			displayedSignals.add(ecgSignals.get(signalIdx));
		}
		
		// The layout receives the signals before the public list changes. Listeners on that list
		// therefore see the layers already assigned.
		waveDataWidget.getCurveGroup().getCurveLayerLayout().setSignalList(displayedSignals);
		displayedLeads.setAll(displayedSignals);
	}

    /**
     * Swiping up advances to the following leads, the way content follows the finger. Only
     * single-touch swipes count.
     */
    private void swipeUp(SwipeEvent swipeEvent)
	{
		if (swipeEvent.getTouchCount() == 1)
		{
			rotateLeadsDown();
		}
	}

    /**
     * Swiping down goes back to the preceding leads.
     */
    private void swipeDown(SwipeEvent swipeEvent)
	{
		if (swipeEvent.getTouchCount() == 1)
		{
			rotateLeadsUp();
		}
	}

    private void swipeLeft(SwipeEvent swipeEvent)
	{
		if (swipeEvent.getTouchCount() == 1)
		{
			scrollLeft();
		}
	}
	
    private void swipeRight(SwipeEvent swipeEvent)
	{
		if (swipeEvent.getTouchCount() == 1)
		{
			scrollRight();
		}
	}

	/**
	 * Rotates the leads displayed one line up.
	 */
	public void rotateLeadsUp()
	{
		int numberOfLeads = leadConfiguration.get().getLeadGroup().getNumberOfLeads();
		int signalCount = layout.get().getSignalCount();
		
		if (startSignalIndex == 0)
		{
			// Wrapping backwards from the first page jumps to the last page. With 12 leads and 3
			// signals this gives 9; with 9 leads and 6 signals it gives 6.
			startSignalIndex = numberOfLeads - signalCount + (numberOfLeads % signalCount);
		}
		else
		{
			startSignalIndex = Math.max(0, startSignalIndex - signalCount);
		}
		
		updateSignalsOnLayout();
	}

	/**
	 * Rotates the leads displayed one line down.
	 */
	public void rotateLeadsDown()
	{
		// Wraps to 0 once the index passes the lead count. With 12 leads and 6 signals the
		// sequence is 0, 6, 0.
		startSignalIndex += layout.get().getSignalCount();
		if (startSignalIndex >= leadConfiguration.get().getLeadGroup().getNumberOfLeads())
		{
			startSignalIndex = 0;
		}
		updateSignalsOnLayout();
	}

	/**
	 * Defines the start rhythm signal to be displayed.
	 * @param startSignal Start signal to be displayed. Might be a rhythm, no indication for "bullseye" leads is done.
	 */
	public void rotateLeads(ISignal startSignal)
	{
		List<ISignal> ecgSignals = LeadOrderUtil.getSignalsForLeadConfiguration(getLeadConfiguration(), getLeadOrder(), layout.get().getRowCount());
		// A signal not in the ordered list falls back to the first page.
		startSignalIndex = ecgSignals.indexOf(startSignal);
		if (startSignalIndex < 0)
		{
			startSignalIndex = 0;
		}
		
		updateSignalsOnLayout();
	}

	/**
	 * Scrolls to the left side (earlier time).
	 */
	public void scrollLeft()
	{
		timeline.scroll(true);
	}
	
	/**
	 * Scrolls to the right side (later time).
	 */
	public void scrollRight()
	{
		timeline.scroll(false);
	}
	
	/**
	 * Defines if meta data is visible in meta data area or not.
	 */
	public void setMetaDataInfoVisible(boolean visible)
	{
		waveDataWidget.getCurveGroup().setMetaDataInfoVisible(visible);
	}
	
	/**
	 * @return The currently loaded sample data as 2D immutable list.
	 */
	public ObjectProperty<IImmutableSampleList2D> sampleDataProperty()
	{
		// This is the controller's own property, not a copy, so setting it changes the data shown.
		return waveDataWidgetController.sampleDataProperty();
	}
}

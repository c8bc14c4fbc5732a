package ch.schiller.recording.ui.acquire;

import ch.schiller.ecg.EElectrodeCodingSchema;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.recording.acquire.QualityDataListener;
import ch.schiller.recording.ui.EViewLayout;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import javax.annotation.Nullable;

/**
 * Abstract {@link ActivityView} for online views.
 * The view extends on top of a {@link OnlineEcgView}, which is used for the actual visualizing of the ECG waveform data.
 * An optional {@link QualityDataListener} can be added to instantly scan the online data for quality issues, i.e. 
 * strong movement artifacts. The result of the quality scan is visualized by a {@link HintPane} at the bottom of the view.
 * <p/>
 * The view consists of a configurable header (see {@link IRecorderHeader}), which shows measured numerics. 
 * The waveform pane below the header is divided into a center node, a left and a right node. 
 * To define the center node, {@link #initialize()} must be overridden (see below). A typical usage would be to 
 * apply the default online view with empty side nodes.
 * </p>
 * The online view enforces you to override {@link #initialize()}, where the actual online ECG waveform views 
 * needs to be registered (using {@link #bindWhenDisplayed(Property, ObservableValue)}). For this purpose an instance of
 * {@link OnlineEcgView} is already added to the center pane. This node can be accessed by
 * {@link #getOnlineEcgView()} and can be configured using the binding properties defined in this class.
 * </p>
 */
public abstract class AbstractOnlineView extends ActivityView
{
  // PROPERTIES
  // +++++++++++++++++++++++++++++++++++++++++++++++++++
  /**
   * the used electrode coding schema
   */
  private final ObjectProperty<EElectrodeCodingSchema> codingSchema = new SimpleObjectProperty<>(EElectrodeCodingSchema.IEC);
  /**
   * property for setting the initial wave widget amplitude
   */
  private final ObjectProperty<EWaveWidgetAmplitude> amplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
  /**
   * property for setting the initial wave widget speed
   */
  private final ObjectProperty<EWaveWidgetSpeed> speed = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);
  /**
   * The lead sort order. The default is {@link ELeadOrder#STANDARD}.
   */
  private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>(ELeadOrder.STANDARD);
  /**
   * The layout of the ecg view. Default in this abstract implementation is Undefined. This needs to be 
   * set by the concrete implementation.
   */
  private final ObjectProperty<EViewLayout> layout = new SimpleObjectProperty<>(EViewLayout.Undefined);
  /**
   * node displayed at the left side
   */
  private final ObjectProperty<Node> leftNode = new SimpleObjectProperty<>();
  /**
   * node displayed at the right side
   */
  private final ObjectProperty<Node> rightNode = new SimpleObjectProperty<>();
  /**
   * Optional node displayed at the bottom.
   */
  private final ObjectProperty<Node> bottomNode = new SimpleObjectProperty<>();
  
  // FIELDS
  // +++++++++++++++++++++++++++++++++++++++++++++++++++
  private final IRecorderHeader header;
  private final boolean addQualityHint;
  private final boolean addQualityListener;
  private OnlineEcgView onlineEcgView;
  private HBox contentBox;
  // online scanner 
  private HintPane qualityHintPane;
  private QualityDataListener qualityListener;

  /**
   * Creates the abstract online view using the given {@link IRecorderHeader}.
   * 
   * @param navigator The navigator. Must not be null.
   * @param viewType The ViewType of this view.
   * @param header An optional header. If null, no header is created and shown.
   */
  public AbstractOnlineView(Navigator navigator, ViewType viewType, Node graphic, @Nullable IRecorderHeader header)
  {
    // Both the quality hint and the quality listener are enabled by default.
    this(navigator, viewType, graphic, header, true, true);
  }

  /**
   * Creates the abstract online view using the given {@link IRecorderHeader}.
   * 
   * @param navigator The navigator. Must not be null.
   * @param viewType The ViewType of this view.
   * @param header An optional header. If null, no header is created and shown.
   */
  public AbstractOnlineView(Navigator navigator, ViewType viewType, Node graphic, @Nullable IRecorderHeader header,
      boolean addQualityHint, boolean addQualityListener)
  {
    // The two flags are final. onCreate uses them once to decide whether the quality listener and
    // hint pane are built. onResume, onPause and onDestroy then check them again before
    // registering or unbinding those parts.
    super(navigator, viewType, graphic);
    this.header = header;
    this.addQualityHint = addQualityHint;
    this.addQualityListener = addQualityListener;

    // The style class lets CSS target whatever node is placed at the side. A null value only
    // empties that side and gets no class.
    leftNode.addListener((obs, oldValue, newValue) -> {
      if (newValue != null)
      {
        newValue.getStyleClass().add("left-node");
      }
    });
    rightNode.addListener((obs, oldValue, newValue) -> {
      if (newValue != null)
      {
        newValue.getStyleClass().add("right-node");
      }
    });
  }

  @Override
  public void onResume()
  {
    // onlineEcgView exists only after onCreate, so resuming relies on the view having been
    // created. The ecg view is reset and started before any data listener is registered, so the
    // first delivered samples reach a running view.
    super.onResume();
    // start visualization
    onlineEcgView.reset();
    onlineEcgView.start();
    onlineEcgView.onResume();
    // While resumed, the vertical and horizontal scale follow the amplitude and speed properties.
    // These bindings are dropped again in onPause.
    onlineEcgView.mmPerYProperty().bind(Bindings.createDoubleBinding(() -> amplitude.get().getAmplitude(), amplitude));
    onlineEcgView.mmPerSecondProperty().bind(Bindings.createDoubleBinding(() -> speed.get().getSpeed(), speed));
    // listen for visualization data
    DataDevices.getInstance().addVisualisationListener(onlineEcgView.getSampleListener());
    if (addQualityListener)
    {
      DataDevices.getInstance().addVisualisationListener(qualityListener);
    }
  }

  @Override
  public void onPause()
  {
    // remove
    if (addQualityListener)
    {
      // Listeners are removed before the ecg view is paused and stopped, the reverse of onResume,
      // so no samples reach a stopped view.
      DataDevices.getInstance().removeVisualisationListener(qualityListener);
    }
    DataDevices.getInstance().removeVisualisationListener(onlineEcgView.getSampleListener());
    onlineEcgView.onPause();
    onlineEcgView.stop();
    // Unbinding here lets onResume bind these properties again on the next resume.
    onlineEcgView.mmPerYProperty().unbind();
    onlineEcgView.mmPerSecondProperty().unbind();
    super.onPause();
  }

  /*
   * remove bindings
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    
    // The hint pane is only unbound when it was built; otherwise the field is null.
    if (addQualityHint)
    {
      qualityHintPane.codingSchemaProperty().unbind();
    }
    onlineEcgView.leadOrderProperty().unbind();
    onlineEcgView.leadConfigurationProperty().unbind();
  }

  // PROPERTY ACCESSORS
  // ++++++++++++++++++++++++++++++++++++++++++

  public final ObjectProperty<EElectrodeCodingSchema> codingSchemaProperty()
  {
    return codingSchema;
  }

  public final ObjectProperty<EWaveWidgetAmplitude> amplitudeProperty()
  {
    return amplitude;
  }

  public final ObjectProperty<EWaveWidgetSpeed> speedProperty()
  {
    return speed;
  }

  public final ObjectProperty<ELeadOrder> leadOrderProperty()
  {
    return leadOrder;
  }

  public final ObjectProperty<EViewLayout> layoutProperty()
  {
    return layout;
  }

  public final ObjectProperty<Node> leftNodeProperty()
  {
    return leftNode;
  }

  public final ObjectProperty<Node> rightNodeProperty()
  {
    return rightNode;
  }

  public ObjectProperty<Node> bottomNodeProperty()
  {
    return bottomNode;
  }

  /**
   * Usable only when the view was built with addQualityListener, because qualityListener is
   * created only then.
   */
  public final ObjectProperty<Color> goodColorProperty()
  {
    return qualityListener.goodColorProperty();
  }

  public final ObjectProperty<Color> mediumColorProperty()
  {
    return qualityListener.mediumColorProperty();
  }

  public final ObjectProperty<Color> badColorProperty()
  {
    return qualityListener.badColorProperty();
  }

  protected final Region onCreate()
  {
    BorderPane viewPane = new BorderPane();
    viewPane.getStyleClass().add("online-view");

    BorderPane onlineEcgPane = createOnlineEcgPane();
    // The waveform pane takes all spare width in the content box, so nodes added through
    // getContentBox keep their preferred width.
    HBox.setHgrow(onlineEcgPane, Priority.ALWAYS);
    contentBox = new HBox(onlineEcgPane);
    // The content box fills the height left below the optional header.
    VBox.setVgrow(contentBox, Priority.ALWAYS);
    VBox centerBox = new VBox(contentBox);
    // add optional header
    if (header != null)
    {
      // Index 0 puts the header above the waveform content.
      centerBox.getChildren().add(0, header.getNode());
    }
    viewPane.setCenter(centerBox);

    // bind the left, right and bottom node
    viewPane.leftProperty().bind(leftNode);
    viewPane.rightProperty().bind(rightNode);
    viewPane.bottomProperty().bind(bottomNode);

    // register online ecg view
    initialize();

    return viewPane;
  }
  
  /*
   * ACCESSORS
   */

  public final OnlineEcgView getOnlineEcgView()
  {
    return onlineEcgView;
  }
  
  protected final HBox getContentBox()
  {
    return contentBox;
  }

  /**
   * Initializes this view. Can be used to add the ecg visualization controls.
   * The ECG visualization is done by the {@link OnlineEcgView}, which is already
   * added to the center pane.
   */
  protected abstract void initialize();

  /*
   * CREATION
   */

  private BorderPane createOnlineEcgPane()
  {
    BorderPane onlineEcgPane = new BorderPane();

    // add online ecg view
    onlineEcgView = new OnlineEcgView();
    onlineEcgView.leadOrderProperty().bind(leadOrder);
    bindWhenDisplayed(onlineEcgView.leadConfigurationProperty(), 
        DataDevices.getInstance().fxLeadConfigurationProperty());
    bindWhenDisplayed(onlineEcgView.layoutProperty(), layout);

    onlineEcgPane.setCenter(onlineEcgView);

    // add data scanner
    if (addQualityListener)
    {
      // The listener must exist before the hint pane binds to its activeQualityHint below.
      qualityListener = new QualityDataListener(onlineEcgView.getCurveGroup());
    }
    if (addQualityHint)
    {
      // add quality hint
      qualityHintPane = new HintPane();
      qualityHintPane.codingSchemaProperty().bind(codingSchema);
      if (addQualityListener)
      {
        qualityHintPane.qualityHint().bind(qualityListener.activeQualityHint());
      }
      // A hidden hint pane also gives up its layout space.
      qualityHintPane.managedProperty().bind(qualityHintPane.visibleProperty());
      onlineEcgPane.setBottom(qualityHintPane);
    }

    return onlineEcgPane;
  }
}

/*
 * Hookup view that puts a 3D lead-configuration model with an electrode info overlay beside the
 * live ECG from AbstractOnlineView. The lead configuration is tied to the data devices' property
 * through bindWhenDisplayed, and every change of it clears the electrode selection. Selecting an
 * electrode in the 3D model shows that electrode in the overlay. Clicking a lead in the ECG
 * selects the first electrode mapped to that lead and lists all of its electrodes. onDestroy
 * releases the bindings set up in createLeadConfigPane.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadToElectrodeMapping;
import ch.schiller.fx.components.electrode.ElectrodeInfo;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.fx.components.leadconfig.LeadConfig3dView;
import ch.schiller.recording.acquire.LeadEvent;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * Hookup view of the recorder live ecg view.
 *
 *
 */
public class RecorderHookupView extends AbstractOnlineView {

    /**
     * Starts as UNDEFINED and is the source the 3D view binds its configuration to.
     */
    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
    private LeadConfig3dView leadConfigView;
    /**
     * Both views are created in createLeadConfigPane, which initialize calls, so rotateY and
     * onDestroy depend on initialize having run.
     */
    private ElectrodeInfo electrodeInfo;

    /**
     * Creates a new instance of RecorderHookupView.
     *
     * @param viewType the view type
     * @param navigator the navigator
     * @param recorderHeader recorder header component.
     */
    public RecorderHookupView(final ViewType viewType, final Navigator navigator, final IRecorderHeader recorderHeader) {
        super(navigator, viewType, SchillerIconViewFactory.createGlyph(ESchillerIcon.ELECTRODE_PLACEMENT), recorderHeader);
        register(recorderHeader);
    }

    @Override
    protected void initialize() {
        // Building the pane first means its listeners and bindings on leadConfig exist before
        // bindWhenDisplayed changes that value.
        leftNodeProperty().set(createLeadConfigPane());
        // Reacts to the LEAD_SELECTED events that OnlineEcgView fires when a lead is clicked.
        getOnlineEcgView().addEventHandler(LeadEvent.LEAD_SELECTED, event -> leadSelected(event));
        bindWhenDisplayed(this.leadConfig, DataDevices.getInstance().fxLeadConfigurationProperty());

        // Fixed display colors for this view; no grid color is set.
        getOnlineEcgView().backgroundColorProperty().set(Color.web("#1d1f21"));
        getOnlineEcgView().gridColorLightnessProperty().set(EGridColorLightness.Normal);
        getOnlineEcgView().gridColorProperty().set(null);
        getOnlineEcgView().invertLightnessProperty().set(false);
        getOnlineEcgView().leadColorProperty().set(Color.GREEN.brighter());
        getOnlineEcgView().lineWidthProperty().set(ELineWidth.Normal);
        getOnlineEcgView().scaleColorProperty().set(Color.WHITE);
        getOnlineEcgView().textColorProperty().set(Color.WHITE);
    }

    private BorderPane createLeadConfigPane() {
        final BorderPane leadConfigPane = new BorderPane();

        leadConfigView = new LeadConfig3dView();
        leadConfigView.codingSchemaProperty().bind(codingSchemaProperty());
        leadConfigView.leadConfigurationProperty().bind(leadConfig);

        electrodeInfo = new ElectrodeInfo();
        electrodeInfo.codingSchemaProperty().bind(codingSchemaProperty());

        // Reset the selection and the electrode info when the lead config changes
        leadConfig.addListener(e -> {
            // If an electrode was selected, clearing it also fires the selection listener below,
            // which clears the overlay as well.
            leadConfigView.setSelectedElectrode(null);
            electrodeInfo.getElectrodePositions().clear();
        });
        leadConfigView.selectedElectrodeProperty().addListener(e -> {
            if (leadConfigView.getSelectedElectrode() == null) {
                electrodeInfo.getElectrodePositions().clear();
            } else {
                // Replaces whatever list is shown, including the full list from a lead selection,
                // with the single selected electrode.
                electrodeInfo.getElectrodePositions().setAll(leadConfigView.getSelectedElectrode());
            }
        });

        StackPane.setAlignment(electrodeInfo, Pos.BOTTOM_CENTER);

        final StackPane visualizationStack = new StackPane(leadConfigView, electrodeInfo);

        leadConfigPane.setCenter(visualizationStack);
        return leadConfigPane;
    }

    /**
     * Rotates the 3d visualization of the leads
     *
     * @param degrees The degree to rotate
     */
    public final void rotateY(double degrees) {
        leadConfigView.rotateY(degrees);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the bindings made in createLeadConfigPane so the shared properties no longer
        // drive these views.
        leadConfigView.leadConfigurationProperty().unbind();
        leadConfigView.codingSchemaProperty().unbind();
        electrodeInfo.codingSchemaProperty().unbind();
    }

    private void leadSelected(final LeadEvent event) {
        // One lead can map to several electrodes. A lead with none leaves the current selection
        // unchanged.
        final List<EElectrodePosition> position = LeadToElectrodeMapping.getElectrodePositions(event.getLeadSignal());
        if (!position.isEmpty()) {
            // Order matters: setting the selection fires the listener that shows only this
            // electrode, and the setAll below then replaces that with the full list.
            leadConfigView.selectedElectrodeProperty().set(position.get(0));
            electrodeInfo.getElectrodePositions().setAll(position);
        }
    }
}

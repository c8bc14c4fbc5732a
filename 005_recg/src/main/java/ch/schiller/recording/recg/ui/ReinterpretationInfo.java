/*
 * Header indicator that shows an icon while the resting ECG model recommends reinterpretation,
 * plus a tooltip listing the reasons. onResume binds the icon's visibility, registers listeners on
 * the reasons list and the recommendation flag, and fills the tooltip; onPause undoes exactly
 * those steps, so the two calls must come in pairs. Showing and hiding run later on the FX thread,
 * and the tooltip content is rebuilt only while reinterpretation is recommended.
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.header.IHeaderInfo;
import ch.schiller.ui.tooltip.SemaTooltip;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

public final class ReinterpretationInfo extends VBox implements IHeaderInfo,ILifecycleComponent {

	private final VBox tooltipItems;
	private final Tooltip tooltip;
	private final IRestingEcgModel restingEcgModel;
	private final Node icon;
	
	public ReinterpretationInfo(IRestingEcgModel restingEcgModel){
		this.tooltipItems = new VBox();
		this.restingEcgModel = restingEcgModel;
		this.getStyleClass().add("reinterpretation-recommended-info");
		this.tooltipItems.setId("ReinterpretationInfo-Tooltip");
		this.icon = SchillerIconViewFactory.createGlyph(ESchillerIcon.ISO_AUTO);
		this.icon.setId("ReinterpretationInfo-StatusIcon");
		this.getChildren().add(this.icon);
		// Tooltip is attached to the icon, and its graphic is the VBox that rebuildTooltip fills.
		this.tooltip = new SemaTooltip(this.icon);
		this.tooltip.setGraphic(this.tooltipItems);
		this.setAlignment(Pos.CENTER);
	}
	
	@Override
	public void onResume(){
		this.icon.visibleProperty().bind(this.restingEcgModel.isReinterpretationRecommended());
		this.restingEcgModel.getReinterpretationReasons().addListener(this.rebuildTooltipListener);
		this.restingEcgModel.isReinterpretationRecommended().addListener(this.showHideListener);
		this.rebuildTooltip();
		// Runs on a later FX pulse, after the listeners are in place, to show or hide according to
		// the current flag.
		Platform.runLater(() -> this.showHideTooltip(this.restingEcgModel.isReinterpretationRecommended().get()));
	}

	@Override
	public void onPause(){
		this.icon.visibleProperty().unbind();
		this.restingEcgModel.getReinterpretationReasons().removeListener(this.rebuildTooltipListener);
		this.restingEcgModel.isReinterpretationRecommended().removeListener(this.showHideListener);
	}
	
	/**
	 * Leaves the items untouched when nothing is recommended; otherwise replaces them with a
	 * title, a changed-data line and one bullet per reason in list order.
	 */
	private void rebuildTooltip(){
		if(!this.restingEcgModel.isReinterpretationRecommended().get()){
			return;
		}
		
		this.tooltipItems.getChildren().clear();
		Label recom = new Label(I18N.translate(ReinterpretationInfo.class, "ReinterpretationInfo.Title"));
		recom.getStyleClass().add("title");
		this.tooltipItems.getChildren().add(recom);
		this.tooltipItems.getChildren().add(new Label(I18N.translate(ReinterpretationInfo.class, "ReinterpretationInfo.RelevantDataChanged")));
		for(EReinterpretationReason reason : this.restingEcgModel.getReinterpretationReasons()){
			this.tooltipItems.getChildren().add(new Label("• " + EnumTranslator.translate(reason)));
		}
	}
	
	/**
	 * Fires on any change to the reasons list, so the content follows the list while
	 * reinterpretation is recommended.
	 */
	private final InvalidationListener rebuildTooltipListener = obs -> ReinterpretationInfo.this.rebuildTooltip();
	
	/**
	 * Shows or hides the tooltip; showing also rebuilds the content from the current reasons.
	 */
	private final ChangeListener<Boolean> showHideListener = (obs,oldValue,newValue) -> 
		Platform.runLater(() -> ReinterpretationInfo.this.showHideTooltip(newValue));
	
	/**
	 * Showing anchors the tooltip at this node's left screen edge, 10 px above its bottom; hiding
	 * also clears the items, so the next show starts from a rebuilt list.
	 */
	private void showHideTooltip(boolean show){
		if(show){
			this.rebuildTooltip();
			double x = this.localToScreen(this.getBoundsInLocal()).getMinX();
			double y = this.localToScreen(this.getBoundsInLocal()).getMaxY() - 10;
			this.tooltip.show(this, x, y);
		}
		else{
			this.tooltip.hide();
			this.tooltipItems.getChildren().clear();
		}
	}
}

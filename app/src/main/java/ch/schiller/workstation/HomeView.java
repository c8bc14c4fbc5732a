/*
 * Shows a welcome title above a centred, wrapping row of buttons, one for each entry action.
 * Entries may be added before or after the view is created, because the button pane exists from
 * construction and is rebuilt whenever the action list changes.
 */
package ch.schiller.workstation;

import ch.schiller.commons.I18N;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.controlsfx.control.action.ActionUtils;

/**
 * The home view: one entry for each job the modules offer (recordings, worklist, stored recordings,
 * service screens). Each module's wiring adds its entries to {@link #getEntries()}.
 */
final class HomeView extends ActivityView {

    /**
     * Created with the view rather than in onCreate, so the listener can fill it before the view
     * is first shown; gaps are 16 in both directions.
     */
    private final FlowPane entries = new FlowPane(16, 16);
    private final ObservableList<ActivityAction> entryActions = FXCollections.observableArrayList();

    HomeView(Navigator navigator) {
        super(navigator, ViewType.Home, null);
        setTitle(I18N.translate(HomeView.class, "HomeView.Title"));
        // Any change rebuilds every button from the whole list, so the buttons always follow the
        // list's order; only changes made after this point are seen, and the list starts empty.
        entryActions.addListener((ListChangeListener<ActivityAction>) c -> entries.getChildren()
                .setAll(entryActions.stream().map(ActionUtils::createButton).toList()));
    }

    /** The home view's entries, in the order shown. */
    ObservableList<ActivityAction> getEntries() {
        // Returns the live list itself, so callers add to it directly and the buttons follow.
        return entryActions;
    }

    @Override
    protected Region onCreate() {
        Label welcome = new Label(I18N.translate(HomeView.class, "HomeView.Welcome"));
        welcome.getStyleClass().add("home-title");
        entries.setAlignment(Pos.CENTER);
        VBox box = new VBox(24, welcome, entries);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(32));
        box.getStyleClass().add("home-view");
        return box;
    }
}

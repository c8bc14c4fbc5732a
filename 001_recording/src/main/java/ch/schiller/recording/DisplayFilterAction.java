/*
 * An action button that steps through a fixed list of display filters on each press and shows the
 * active one as a text icon. The current filter lives in displayFilterProperty. A listener on it
 * refreshes the graphic on every change, whether it comes from the button or from outside. Icons
 * are built lazily and cached per filter.
 */
package ch.schiller.recording;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.TextIcon;
import ch.schiller.ui.workflow.ActivityAction;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * An {@link ActivityAction} that allows to cycle between different filter settings. The currently active filter is
 * accessible via {@link #displayFilterProperty()}
 */
public final class DisplayFilterAction extends ActivityAction {

    /**
     * Cache so each filter gets one TextIcon instance, reused on every later switch.
     */
    private final Map<EApplicableFilter, TextIcon> filterIcons = new EnumMap<>(EApplicableFilter.class);

    private final List<EApplicableFilter> availableFilters;
    private final ObjectProperty<EApplicableFilter> displayFilterProperty =
            new SimpleObjectProperty<>(EApplicableFilter.OFF);

    public DisplayFilterAction(List<EApplicableFilter> availableFilters) {
        super(null, I18N.translate(DisplayFilterAction.class, "DisplayFilterAction.Text"), null);
        this.availableFilters = new ArrayList<>(availableFilters);
        // The first list entry replaces the OFF default, so the list must hold at least one filter
        // or this call throws.
        displayFilterProperty.set(availableFilters.get(0));
        setEventHandler(e -> cycleDisplayFilter());
        displayFilterProperty.addListener((InvalidationListener) o -> updateGraphics());
        updateGraphics();
    }

    private void cycleDisplayFilter() {
        int currentIdx = availableFilters.indexOf(displayFilterProperty.get());
        // Steps backwards: with [A, B, C] and B active the next press selects A, and from A it
        // wraps to C. A value not in the list gives index -1 and also wraps to the last entry.
        --currentIdx;
        if (currentIdx < 0) {
            currentIdx = availableFilters.size() - 1;
        }

        displayFilterProperty.set(availableFilters.get(currentIdx));
        setGraphic(getGraphics(displayFilterProperty.get()));
    }

    private void updateGraphics() {
        setGraphic(getGraphics(displayFilterProperty.get()));
    }

    public ObjectProperty<EApplicableFilter> displayFilterProperty() {
        return displayFilterProperty;
    }

    private TextIcon getGraphics(EApplicableFilter applicableFilter) {
        TextIcon icon = filterIcons.get(applicableFilter);
        if (icon == null) {
            icon = new TextIcon(EnumTranslator.translate(applicableFilter), ESchillerIcon.LOWPASS);
            icon.getStyleClass().add("filter-action");
            filterIcons.put(applicableFilter, icon);
        }
        return icon;
    }
}

/*
 * Holds the orientation and an ordered component list for one page; draw passes the same graphics
 * context and data to each component in turn.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One page of a report: its orientation and the components drawn on it, in order. */
public final class ReportPage {

    private final EOrientation orientation;
    private final List<AbstractReportComponent> fragments;

    public ReportPage(EOrientation orientation, List<? extends AbstractReportComponent> fragments) {
        this.orientation = orientation;
        // The list is copied, so later changes to the caller's list leave the page as it was
        // built.
        this.fragments = new ArrayList<>(fragments);
    }

    public EOrientation getOrientation() {
        return orientation;
    }

    /** Adds a component, drawn after those already on the page. */
    public void addFragment(AbstractReportComponent fragment) {
        fragments.add(fragment);
    }

    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // Components are drawn in list order, so a later one paints over an earlier one where
        // their boxes overlap.
        for (AbstractReportComponent fragment : fragments) {
            fragment.draw(graphics, reportData);
        }
    }
}

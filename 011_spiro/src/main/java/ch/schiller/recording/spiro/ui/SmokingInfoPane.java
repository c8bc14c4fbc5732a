/*
 * Shows three smoking figures, cigarettes per day, years and pack years, under a smoking title in
 * a two-column info pane, each formatted from the pane's event list by SpirometryUtils.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.I18N;
import ch.schiller.recording.spiro.SpirometryUtils;

public final class SmokingInfoPane extends SpirometryInfoPane {

    public SmokingInfoPane() {
        super(2);
        setTitle(I18N.translate(SmokingInfoPane.class, "SmokingInfoPane.Smoking.Text"));
        // Starts at 1 since row 0 holds the title.
        int rowIdx = 1;
        addRow(I18N.translate(SmokingInfoPane.class, "SmokingInfoPane.CigsPerDay.Text"),
                SpirometryUtils::getCigarettesPerDayAsString,rowIdx++);
        addRow(I18N.translate(SmokingInfoPane.class, "SmokingInfoPane.Years.Text"),
                SpirometryUtils::getSmokingYearsAsString, rowIdx++);
        addRow(I18N.translate(SmokingInfoPane.class, "SmokingInfoPane.PackYears.Text"),
                SpirometryUtils::getPackYearsAsString, rowIdx++);
    }
}

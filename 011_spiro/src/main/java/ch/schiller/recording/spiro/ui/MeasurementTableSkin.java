package ch.schiller.recording.spiro.ui;

import ch.schiller.ecg.data.ENumericSignal;

import com.sun.javafx.scene.control.skin.TableViewSkin;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public final class MeasurementTableSkin extends TableViewSkin<ENumericSignal> {

    public MeasurementTableSkin(final TableView<ENumericSignal> tableView) {
        super(tableView);
    }

    /**
     * Re-declared public so code outside the skin can fit a column to its content; behaviour stays
     * the superclass's.
     */
    @Override
    public void resizeColumnToFitContent(final TableColumn<ENumericSignal, ?> tc, final int maxRows) {
        super.resizeColumnToFitContent(tc, maxRows);
    }
}

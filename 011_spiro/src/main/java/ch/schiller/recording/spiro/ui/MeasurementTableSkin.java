package ch.schiller.recording.spiro.ui;

import ch.schiller.ecg.data.ENumericSignal;

import java.lang.reflect.Method;

import javafx.scene.Node;
import javafx.scene.control.skin.TableColumnHeader;
import javafx.scene.control.skin.TableViewSkin;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public final class MeasurementTableSkin extends TableViewSkin<ENumericSignal> {

    public MeasurementTableSkin(final TableView<ENumericSignal> tableView) {
        super(tableView);
    }

    /**
     * Public so code outside the skin can fit a column to its content; the column's header does the
     * fitting.
     */
    public void resizeColumnToFitContent(final TableColumn<ENumericSignal, ?> tc, final int maxRows) {
        // Since JavaFX 9 the column's header fits it (protected, as a double click on its edge does).
        for (final Node header : getSkinnable().lookupAll(".column-header")) {
            if (header instanceof TableColumnHeader && ((TableColumnHeader) header).getTableColumn() == tc) {
                try {
                    final Method fit = TableColumnHeader.class.getDeclaredMethod("resizeColumnToFitContent", int.class);
                    fit.setAccessible(true);
                    fit.invoke(header, maxRows);
                } catch (final ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
    }
}

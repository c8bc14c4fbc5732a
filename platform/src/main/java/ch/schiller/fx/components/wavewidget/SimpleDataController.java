/*
 * Holds the data in a property and, on each change, resets the curve group's start time to zero
 * and hands the data over. Subclasses override dataChanged to place the data in a different way.
 */
package ch.schiller.fx.components.wavewidget;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Shows the data from its start. */
public class SimpleDataController implements ICurveGroupController {

    private final ObjectProperty<IImmutableSampleList2D> sampleData = new SimpleObjectProperty<>(this, "sampleData");
    private final CurveGroupLayer curveGroup;

    public SimpleDataController(CurveGroupLayer curveGroup) {
        this.curveGroup = curveGroup;
        // Fires only when the new value differs from the old one, so setting equal data again does
        // not call dataChanged.
        sampleData.addListener((obs, oldValue, newValue) -> dataChanged(newValue));
    }

    protected CurveGroupLayer getCurveGroup() {
        return curveGroup;
    }

    /** Hands new data to the curve group. */
    protected void dataChanged(IImmutableSampleList2D data) {
        // The start is reset before the data is set, so the layout and repaint that setSampleData
        // triggers already use start 0.
        curveGroup.setStartTime(0);
        curveGroup.setSampleData(data);
    }

    @Override
    public ObjectProperty<IImmutableSampleList2D> sampleDataProperty() {
        return sampleData;
    }
}

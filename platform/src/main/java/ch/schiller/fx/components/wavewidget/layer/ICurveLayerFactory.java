/*
 * Supplies one configured curve layer per lead to whatever builds the curve layout.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.ISignal;

/** Creates the curve layer of one lead for a curve layout. */
public interface ICurveLayerFactory<T extends IEcgCurveLayer> {

    T createLayer(ISignal lead);
}

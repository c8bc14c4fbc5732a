/*
 * Fixed depths for kinds of layers, spaced by 100 so other values fit between them; lower values
 * are drawn first.
 */
package ch.schiller.fx.components.canvas;

/** The depth of a layer on a layered canvas: layers with a higher z are drawn on top. */
public enum EDepthOrder {
    BACKGROUND(0),
    CURVE(100),
    MARKERS(200),
    SCALE(300),
    MEASURE(400);

    private final int layerZ;

    EDepthOrder(int layerZ) {
        this.layerZ = layerZ;
    }

    public int getLayerZ() {
        return layerZ;
    }
}

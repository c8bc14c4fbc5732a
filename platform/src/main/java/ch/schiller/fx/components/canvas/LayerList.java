/*
 * Keeps two parallel lists, depths and layers, that always share indexes. They are ordered by
 * ascending depth, with equal depths in insertion order. Read methods return new lists, never the
 * internal one.
 */
package ch.schiller.fx.components.canvas;

import java.util.ArrayList;
import java.util.List;

/** Layers kept in drawing order: by z, equal z in the order added. */
final class LayerList {

    private final List<Integer> zs = new ArrayList<>();
    private final List<IDrawingLayer> layers = new ArrayList<>();

    void add(int z, IDrawingLayer layer) {
        // A layer appears at most once; adding it again moves it to the new depth.
        remove(layer);
        int idx = zs.size();
        // Scans back from the end only past larger depths, so a new layer lands after existing
        // equal ones. For depths 0, 100, 100, 200, a new 100 goes to index 3.
        while (idx > 0 && zs.get(idx - 1) > z) {
            idx--;
        }
        zs.add(idx, z);
        layers.add(idx, layer);
    }

    boolean remove(IDrawingLayer layer) {
        int idx = layers.indexOf(layer);
        if (idx < 0) {
            return false;
        }
        zs.remove(idx);
        layers.remove(idx);
        return true;
    }

    /** A copy, safe to change the list while going through it. */
    List<IDrawingLayer> list() {
        return new ArrayList<>(layers);
    }

    List<IDrawingLayer> list(boolean recursive) {
        if (!recursive) {
            return list();
        }
        List<IDrawingLayer> all = new ArrayList<>();
        for (IDrawingLayer layer : layers) {
            all.add(layer);
            // Depth first: each child is followed by its whole subtree, matching the order in
            // which they are painted.
            all.addAll(layer.getLayers(true));
        }
        return all;
    }

    <T> List<T> list(Class<T> type, boolean recursive) {
        List<T> result = new ArrayList<>();
        for (IDrawingLayer layer : list(recursive)) {
            if (type.isInstance(layer)) {
                result.add(type.cast(layer));
            }
        }
        return result;
    }
}

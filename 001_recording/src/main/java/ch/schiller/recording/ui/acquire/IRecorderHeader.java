/*
 * Lifecycle component that supplies the node shown as the recorder header.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.scene.Node;

@FunctionalInterface
public interface IRecorderHeader extends ILifecycleComponent {

    Node getNode();
}

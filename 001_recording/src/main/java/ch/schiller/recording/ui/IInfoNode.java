package ch.schiller.recording.ui;

import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.scene.Node;

/**
 * An IInfoNode is a UI component which provides a JavaFX node.
 */
public interface IInfoNode<T> extends ILifecycleComponent {
	/**
	 * Node to be placed in the scene for this component.
	 */
	Node getNode();
}

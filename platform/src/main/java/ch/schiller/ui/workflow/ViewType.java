/*
 * Lists the kinds of screen a view can be; each ActivityView is built with one of them.
 */
package ch.schiller.ui.workflow;

/** The kind of screen a view is: it tells the navigator where the view belongs. */
public enum ViewType {
    Home, Acquisition, Review, Worklist, Service
}

/*
 * Entry point that launches WorkstationApp through JavaFX with the command-line arguments.
 */
package ch.schiller.workstation;

import javafx.application.Application;

/** Starts the workstation. JavaFX runs from the class path, so this class does not extend Application. */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        Application.launch(WorkstationApp.class, args);
    }
}

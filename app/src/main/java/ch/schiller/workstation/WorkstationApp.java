/*
 * Registers all services in init, which JavaFX calls before start. In start it builds the
 * navigator, collects the home entries from each module's join in a fixed order, opens the home
 * view and shows a 1280 by 800 window with the dialog stylesheet.
 */
package ch.schiller.workstation;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ui.FTDialog;
import ch.schiller.workstation.exercise.ExerciseWiring;
import ch.schiller.workstation.iectest.IecTestWiring;
import ch.schiller.workstation.recg.RecgWiring;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.rescue.RescueWiring;
import ch.schiller.workstation.rhythmecg.RhythmEcgWiring;
import ch.schiller.workstation.saecg.SaEcgWiring;
import ch.schiller.workstation.spiro.SpiroWiring;
import ch.schiller.workstation.worklist.Worklist;

import java.io.IOException;
import ch.schiller.ui.workflow.Navigator;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** The main window: a navigator that opens on the home view, after the services are registered. */
public class WorkstationApp extends Application {

    @Override
    public void init() throws IOException {
        Services.register();
    }

    @Override
    public void start(Stage stage) {
        Navigator navigator = new Navigator();
        HomeView home = new HomeView(navigator);
        // Several modules join with the recording wiring, so it is looked up once and passed on.
        RecordingWiring recordings = ServiceLookup.lookup(RecordingWiring.class);
        home.getEntries().addAll(recordings.join(navigator));
        home.getEntries().add(ServiceLookup.lookup(Worklist.class).join(navigator));
        home.getEntries().add(RecgWiring.join(navigator, recordings));
        home.getEntries().add(RhythmEcgWiring.join(navigator, recordings));
        // Rescue joins the navigator but adds no home entry.
        RescueWiring.join(navigator, recordings);
        home.getEntries().add(SaEcgWiring.join(navigator, recordings));
        home.getEntries().addAll(ExerciseWiring.join(navigator, recordings));
        home.getEntries().addAll(SpiroWiring.join(navigator, recordings));
        home.getEntries().add(IecTestWiring.join(navigator));
        // The navigator is itself the scene's root, so the home view is already current when the
        // window appears.
        navigator.navigate(home);
        stage.setTitle(I18N.translate(WorkstationApp.class, "Workstation.Title"));
        Scene scene = new Scene(navigator, 1280, 800);
        // The stylesheet path is resolved against FTDialog's class, not this one.
        scene.getStylesheets().add(FTDialog.class.getResource(FTDialog.STYLESHEET).toExternalForm());
        stage.setScene(scene);
        stage.show();
    }
}

package ch.schiller.workstation;

import ch.schiller.commons.I18N;
import ch.schiller.ui.FTDialog;
import ch.schiller.ui.workflow.Navigator;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/** The main window: a navigator that opens on the home view, after the services are registered. */
public class WorkstationApp extends Application {

    @Override
    public void init() {
        Services.register();
    }

    @Override
    public void start(Stage stage) {
        Navigator navigator = new Navigator();
        navigator.navigate(new HomeView(navigator));
        stage.setTitle(I18N.translate(WorkstationApp.class, "Workstation.Title"));
        Scene scene = new Scene(navigator, 1280, 800);
        scene.getStylesheets().add(FTDialog.class.getResource(FTDialog.STYLESHEET).toExternalForm());
        stage.setScene(scene);
        stage.show();
    }
}

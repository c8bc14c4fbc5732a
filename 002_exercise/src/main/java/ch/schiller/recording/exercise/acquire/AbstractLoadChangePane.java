/*
 * Overlay pane for ergometer load. After each change of the current exercise step it waits 500 ms,
 * has the subclass refresh its load values, shows them for 3 s and then fades out over 3 s.
 * Subclasses supply only updateLoadValues.
 */
package ch.schiller.recording.exercise.acquire;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * Class showing the current exercise load on ergometers.
 */
public abstract class AbstractLoadChangePane extends GridPane
{
    private final ObjectProperty<Color> backgroundColor = new SimpleObjectProperty<>();
    private final ObjectProperty<ExerciseProtocolStep> currentStep = new SimpleObjectProperty<>();
    protected final ExerciseEcgAcquireModel exerciseAcquireModel;

    /**
     * Pauses 3 s, then fades this pane from 0.7 opacity to 0 over 3 s, about 6 s in total.
     */
    private final Transition ongoingTransition;
    private final Animation loadDisplayDelay;

    public AbstractLoadChangePane( ExerciseEcgAcquireModel exerciseAcquireModel )
    {
        this.exerciseAcquireModel = exerciseAcquireModel;
        getStyleClass().add( "loadinfo-overlay" );
        setMouseTransparent( true );

        PauseTransition pause = new PauseTransition( Duration.seconds( 3.0 ) );
        FadeTransition fade = new FadeTransition( Duration.seconds( 3.0 ), this );
        fade.setFromValue( 0.7 );
        fade.setToValue( 0 );
        ongoingTransition = new SequentialTransition( this, pause, fade );

        // A single 500 ms delay; playFromStart restarts it on each step change, so several changes
        // inside 500 ms produce one refresh.
        loadDisplayDelay = new Timeline( new KeyFrame( Duration.millis( 500 ), e -> displayLoadValues() ) );

        currentStep.bind( exerciseAcquireModel.currentStepProperty() );
        currentStep.addListener( ( o, ov, nv ) -> loadDisplayDelay.playFromStart() );
    }

    public final ObjectProperty<Color> backgroundColorProperty()
    {
        return backgroundColor;
    }

    protected void displayLoadValues()
    {
        // Stopping first means a refresh during the fade starts the full 6 s sequence over at
        // opacity 0.7.
        ongoingTransition.stop();
        updateLoadValues();
        ongoingTransition.playFromStart();
    }

    abstract protected void updateLoadValues();

    /**
     * Unbinds from the model's step property; call this when the pane is discarded.
     */
    public final void dispose()
    {
        currentStep.unbind();
    }
}

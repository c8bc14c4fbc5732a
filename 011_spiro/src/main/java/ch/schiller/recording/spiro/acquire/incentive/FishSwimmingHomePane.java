/*
 * Draws an incentive animation: a fish rocks in a bowl, jumps out along a projectile path driven
 * by an AnimationTimer, swims along the pier to a point set by an externally written frame index,
 * and finally a ring of stars circles its end point. Callers step through the stages with
 * nextAnimationStage(), which the AnimationState enum maps through OFF, IN_BOWL, JUMPING, SWIMMING
 * and HOME back to OFF. The jump advances the shared globalFrameIndex to TRANSITION_INDEX, then
 * sets jumpAnimationFinished and starts listening to swimFrameIndex. Sizes and positions depend on
 * the pane size and are recomputed on every width or height change.
 */
package ch.schiller.recording.spiro.acquire.incentive;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.AnimationTimer;
import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.TranslateTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

public final class FishSwimmingHomePane extends Pane {

    /**
     * Public so the writer of swimFrameIndex can scale to it. swimFrameIndex 0 to 100 maps
     * linearly from the pier's end to the swim end point; values outside that range place the fish
     * beyond either end.
     */
    public static final int NUMBER_OF_SWIM_FRAMES = 100;

    private static final double FISH_ORIGIN_X = 26.0;

    private static final int SIGN_ORIGIN_X = 440;

    /**
     * Vertical pixel distance from the pier's top to the fish's y while swimming.
     */
    private static final int PIER_FROM_FISH_OFFSET = 75;

    /**
     * Also the frame at which the jump timer stops; while swimming, the global frame is 80 plus
     * swimFrameIndex.
     */
    private static final int TRANSITION_INDEX = 80; // max. frames to transition into swimming

    /**
     * The stars are spread evenly, 36 degrees apart.
     */
    private static final int NUMBER_OF_STARS = 10;

    /**
     * Frame 180 is the fish's final swim position, around which the stars are placed.
     */
    private static final int FINAL_FRAME = TRANSITION_INDEX + NUMBER_OF_SWIM_FRAMES;

    /**
     * Starting from 0, the timer draws frames 0, 2, …, 78, which is 40 pulses, and ends on the
     * pulse that sees 80.
     */
    private static final int JUMP_FRAME_INCREMENT = 2;

    /**
     * Held in a field so that reset removes this same instance; a new lambda would not match in
     * removeListener.
     */
    private final ChangeListener<Number> swimFrameIndexListener = (observable, oldValue, newValue) -> swimFrameIndexUpdated();

    /**
     * Written by the caller while swimming. Its changes move the fish only after startSwimming has
     * attached the listener.
     */
    private final IntegerProperty swimFrameIndex = new SimpleIntegerProperty(0);

    private final BooleanProperty jumpAnimationFinished = new SimpleBooleanProperty(false);

    private final ImageView background;

    private final ImageView pier;

    private final ImageView bowl;

    private final ImageView fish;

    private final ImageView splash;

    private final List<CelebrationNodeAnimation> celebrationNodes = new ArrayList<>();

    private final RotateTransition fishRotation;

    /**
     * The y value is replaced on each resize with 56% of the pane height, so the 0.0 holds only
     * until the first layout.
     */
    private Point2D fishOrigin = new Point2D(FISH_ORIGIN_X, 0.0);

    private Point2D splashLocation = new Point2D(0, 0);

    /**
     * Shared frame counter. The jump timer raises it by 2 up to 80, swimFrameIndexUpdated then
     * sets it to 80 plus swimFrameIndex, and the opacity and splash rules read it.
     */
    private int globalFrameIndex = 0;

    /**
     * Set in startSwimming to 80 plus the swim index at that moment; the splash stays visible up
     * to 10 frames past it.
     */
    private int actualTransitionFrame = 0; // the actual index where the transition into swimming occurs

    private AnimationState state = AnimationState.OFF;

    /**
     * Created anew on each escape from the bowl and null before the first one.
     */
    private JumpTimer jumpTimer;

    /**
     * The order of the children sets drawing order: the splash draws over the fish, and the stars,
     * added last, draw over everything.
     */
    public FishSwimmingHomePane() {
        // beach image
        background = new ImageView(getClass().getResource("/ch/schiller/recording/spiro/acquire/incentive/beach.png").toExternalForm());
        background.setPreserveRatio(true);

        // pier image
        pier = new ImageView(getClass().getResource("/ch/schiller/recording/spiro/acquire/incentive/pier.png").toExternalForm());
        pier.setPreserveRatio(true);

        // create bowl image
        bowl = new ImageView(getClass().getResource("/ch/schiller/recording/spiro/acquire/incentive/bowl.png").toExternalForm());
        bowl.setPreserveRatio(true);
        bowl.setOpacity(0.7);

        // create fish image
        fish = new ImageView(getClass().getResource("/ch/schiller/recording/spiro/acquire/incentive/fish.png").toExternalForm());
        fish.setPreserveRatio(true);
        setFishOpacity();

        // create splash image
        splash = new ImageView(getClass().getResource("/ch/schiller/recording/spiro/acquire/incentive/splash.png").toExternalForm());
        splash.setPreserveRatio(true);
        splash.setVisible(false);

        // add to the layout
        this.getChildren().addAll(background, pier, bowl, fish, splash);

        // add the stars that will be shown on completion
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            final CelebrationNodeAnimation animation = new CelebrationNodeAnimation();
            celebrationNodes.add(animation);
            this.getChildren().add(animation.getNode());
        }

        // Every size change re-runs the layout; the viewport that computeLinearMotion reads is
        // first set there.
        this.widthProperty().addListener((observable, oldValue, newValue) -> handlePaneResize());
        this.heightProperty().addListener((observable, oldValue, newValue) -> handlePaneResize());

        // initialize the fish rotation
        fishRotation = new RotateTransition(Duration.seconds(0.5), fish);
        // Rocks the fish from +5 to -5 degrees and back every half second, repeating until
        // escapeFishBowl or reset stops it.
        fishRotation.setFromAngle(5.0);
        fishRotation.setToAngle(-5.0);
        fishRotation.setCycleCount(RotateTransition.INDEFINITE);
        fishRotation.setInterpolator(Interpolator.LINEAR);
        fishRotation.setAutoReverse(true);
    }

    /**
     * Runs the current state's action and stores the state it returns. OFF starts the rocking,
     * IN_BOWL starts the jump, JUMPING only advances, SWIMMING starts the stars and HOME resets,
     * so five calls make one full cycle.
     */
    public void nextAnimationStage() {
        state = state.nextState(this);
    }

    public IntegerProperty swimFrameIndexProperty() {
        return swimFrameIndex;
    }

    public ReadOnlyBooleanProperty jumpAnimationFinishedProperty() {
        return jumpAnimationFinished;
    }

    /**
     * Returns the pane to the bowl pose without changing sizes. globalFrameIndex is zeroed before
     * setFishOpacity and updateSplash, so the fish gets opacity 0.5 and the splash is hidden,
     * because 0 is not above 76.
     */
    public void reset() {
        // reset the internals
        state = AnimationState.OFF;
        fishRotation.stop();
        // Null until the first jump has started.
        if (jumpTimer != null) {
            jumpTimer.stop();
        }
        globalFrameIndex = 0;
        fish.setRotate(0);
        setFishOpacity();
        updateSplash();

        // relocate the fish
        fish.relocate(fishOrigin.getX(), fishOrigin.getY());

        // reset the stars
        stopCelebration();

        // remove listener for swimming
        swimFrameIndex.removeListener(swimFrameIndexListener);

        // set this here to get the controller state correct in subsequent measurements
        jumpAnimationFinished.set(false);
    }

    private void startFishRotation() {
        fishRotation.play();
    }

    /**
     * The new timer continues from the current globalFrameIndex, which is 0 after reset.
     */
    private void escapeFishBowl() {
        // stop fish rotation
        fishRotation.stop();
        // start fish escape from bowl
        jumpTimer = new JumpTimer();
        jumpTimer.start();
    }

    /**
     * Called only by the jump timer once globalFrameIndex reaches 80, and the fish does not move
     * here. Example: with swimFrameIndex already at 12, actualTransitionFrame becomes 92, and the
     * fish moves on the next change of the index.
     */
    private void startSwimming() {
        // compute the index for which the actual jump has finished
        actualTransitionFrame = TRANSITION_INDEX + swimFrameIndex.intValue();
        // add the listener that will track the actual animation with respect to frames
        swimFrameIndex.addListener(swimFrameIndexListener);
    }

    private void swimFrameIndexUpdated() {
        // Example: swimFrameIndex 50 gives global frame 130, which is half of the swim distance.
        globalFrameIndex = TRANSITION_INDEX + swimFrameIndex.get();
        final Point2D location = computeLinearMotion(globalFrameIndex);
        animateFishSwimming(location);
    }

    /**
     * Used for every swim frame and for the final pose forced in startCelebration. Opacity and
     * splash follow the current globalFrameIndex, not the location passed in.
     */
    private void animateFishSwimming(final Point2D location) {
        // reset the rotation left over from the jump
        if (Math.abs(fish.getRotate()) > 0.001) {
            fish.setRotate(0.0);
        }

        setFishOpacity();

        updateSplash();

        fish.relocate(location.getX(), location.getY());
    }

    private void setFishOpacity() {
        // Opacity is 0.9 for frames 4 to 80 inclusive and 0.5 otherwise. Example: frame 2 gives
        // 0.5, frame 80 gives 0.9 and frame 81 gives 0.5.
        if (globalFrameIndex >= 4 && globalFrameIndex <= TRANSITION_INDEX) {
            fish.setOpacity(0.9);
        } else {
            fish.setOpacity(0.5);
        }
    }

    private void updateSplash() {
        // The splash shows from frame 77 through actualTransitionFrame + 10; with 92, that is
        // frames 77 to 102. It is placed only when it turns visible, at the pier's x for frame 80
        // and the pier's top, 20% of the pane height tall, and it keeps that spot until it is
        // hidden again.
        if (globalFrameIndex > (TRANSITION_INDEX - 4) && globalFrameIndex <= (actualTransitionFrame + 10)) {
            if (!splash.isVisible()) {
                splash.setVisible(true);

                // remember the spot
                splashLocation = computeLinearMotion(TRANSITION_INDEX);
                splash.relocate(splashLocation.getX(), pier.getLayoutY());
                splash.setFitHeight(getHeight() * 0.2);
            }
        } else {
            splash.setVisible(false);
        }
    }

    /**
     * Projectile formulas in pixels and frames: x = 26 + v·t·cos(a) and y = originY + v·t·sin(a) −
     * ½·g·t², with v = 11 and g = −0.28. The gravity term therefore adds 0.14·t² to y, and screen
     * y grows downward. At t = 0 the result is the fish origin.
     */
    private Point2D computeProjectileMotion(final int jumpFrameIndex) {
        // initial conditions taken as constants here
        // params for shallow angle jump
        final double angleRadians = -1.43116998663535;
        final double init_velocity_pixels_per_frame = 11.0;
        final double gravity_pixels_per_frame_squared = -0.28;
        final double xStartPosition = FISH_ORIGIN_X;

        // projectile motion for x-component
        final double deltaX = init_velocity_pixels_per_frame * jumpFrameIndex * Math.cos(angleRadians);
        final double xPosition = xStartPosition + deltaX;

        // projectile motion for y-component
        final double yStartPosition = fishOrigin.getY();
        final double deltaY = init_velocity_pixels_per_frame * jumpFrameIndex * Math.sin(angleRadians) - 0.5 * gravity_pixels_per_frame_squared * jumpFrameIndex * jumpFrameIndex;
        final double yPosition = yStartPosition + deltaY;

        return new Point2D(xPosition, yPosition);
    }

    /**
     * Treats the slope as a fixed linear function of x and returns the angle whose tangent it is,
     * in degrees, which always lies strictly between -90 and 90.
     */
    private double computeProjectileRotation(final double xPosition) {
        // slope of the jump trajectory at the given x position
        double gradient = 0.1191 * xPosition - 10.25;
        double angleRadians = Math.atan(gradient);
        return 180 * angleRadians / Math.PI;
    }

    /**
     * x runs linearly from the pier width at frame 80, which is the pier's right edge since the
     * pier sits at x = 0, to the end point at frame 180; y stays constant. Example: pane 1000,
     * viewport 1000 and pier 200 give deltaX = 1000·(1 − 0.44) − 200 = 360, so frame 130 gives x =
     * 380.
     */
    private Point2D computeLinearMotion(final int frameIndex) {
        // compute the coordinate where the pier maximally can be since the sign has to be visible
        final double xStartPosition = pier.getLayoutBounds().getWidth();
        final double deltaX = getWidth() * (1.0 - (SIGN_ORIGIN_X / background.getViewport().getWidth())) - xStartPosition;

        // map global frame index to the fraction of the swimming distance
        final double globalToLocalMapping = (frameIndex - TRANSITION_INDEX) / (double) NUMBER_OF_SWIM_FRAMES;

        final double xPosition = xStartPosition + deltaX * globalToLocalMapping;
        final double yPosition = pier.getLayoutY() + PIER_FROM_FISH_OFFSET;

        return new Point2D(xPosition, yPosition);
    }

    /**
     * The stars bounce between rings of 0.6 and 1.0 fish widths, 36 degrees apart, around a point
     * a quarter of a fish width right of and a fifth of a fish height below the frame-180
     * position. jumpTimer is set here because SWIMMING is only reached after IN_BOWL has created
     * it.
     */
    private void startCelebration() {

        // animate the stars
        final double deltaRadians = 2 * Math.PI / celebrationNodes.size();
        final double radius1Pixels = fish.getLayoutBounds().getWidth() * 0.6;
        final double radius2Pixels = fish.getLayoutBounds().getWidth() * 1.0;

        final Point2D fishFinalPosition = computeLinearMotion(FINAL_FRAME);

        final double originX = fishFinalPosition.getX() + (fish.getLayoutBounds().getWidth() * 0.25);
        final double originY = fishFinalPosition.getY() + (fish.getLayoutBounds().getHeight() * 0.2);

        for (int i = 0; i < celebrationNodes.size(); i++) {
            // compute point for part1
            final double thetaRadians = i * deltaRadians;
            final double x1 = originX + radius1Pixels * Math.cos(thetaRadians);
            final double y1 = originY + radius1Pixels * Math.sin(thetaRadians);

            // compute point for part2
            final double x2 = originX + radius2Pixels * Math.cos(thetaRadians);
            final double y2 = originY + radius2Pixels * Math.sin(thetaRadians);

            celebrationNodes.get(i).play(new Point2D(x1, y1), new Point2D(x2, y2));
        }

        // Advancing while the jump still runs cuts it short and sets the fish straight to its end
        // position, skipping the swim.
        if (jumpTimer.isRunning()) {
            jumpTimer.stop();
            // force the last jump frame
            animateFishSwimming(fishFinalPosition);
        }

        // hide the splash if still visible
        if (splash.isVisible()) {
            splash.setVisible(false);
        }
    }

    private void stopCelebration() {
        celebrationNodes.forEach(node -> node.stop());
    }

    /**
     * Crops the background to the pane's aspect ratio, keeping the full image height and the
     * right-hand part of the image. Example: an image of 2000×1000 in an 800×600 pane gives a view
     * width of 1333.3, so columns 666.7 to 2000 are shown. If the pane is relatively wider than
     * the image, the whole width is used.
     */
    private void handlePaneResize() {
        final double paneWidth = getWidth();
        final double paneHeight = getHeight();

        final double imageHeight = background.getImage().getHeight();
        final double imageWidth = background.getImage().getWidth();

        // compute the ratio when considering a "full height crop"
        final double viewPointWidth = (imageHeight * paneWidth) / paneHeight;

        final double croppedWidth = viewPointWidth < imageWidth ? viewPointWidth : imageWidth;
        final Rectangle2D croppedPortion = new Rectangle2D(imageWidth - croppedWidth, 0, croppedWidth, imageHeight);
        background.setViewport(croppedPortion);

        // set desired dimensions
        background.setFitWidth(paneWidth);
        background.setFitHeight(paneHeight);

        // size the pier
        pier.setFitHeight(paneHeight * 0.2);
        pier.relocate(0, paneHeight * 0.60);

        // size the bowl
        bowl.setFitHeight(paneHeight * 0.2);
        bowl.relocate(10, paneHeight * 0.49);

        // Also moves the fish back to the bowl, even mid-animation; the next jump or swim frame
        // repositions it.
        fishOrigin = new Point2D(FISH_ORIGIN_X, paneHeight * 0.56);

        // size the fish
        fish.setFitHeight(bowl.getFitHeight() * 0.5);
        fish.relocate(fishOrigin.getX(), fishOrigin.getY());

        // scale the stars accordingly
        celebrationNodes.forEach(item -> item.getNode().setFitHeight(fish.getFitHeight() * 0.8));
    }

    /**
     * Each constant runs the action for leaving its state and returns the next state. HOME calls
     * reset, which itself sets state to OFF, so the value then stored by nextAnimationStage agrees
     * with it.
     */
    private enum AnimationState {

        OFF {
            @Override
            AnimationState nextState(final FishSwimmingHomePane pane) {
                pane.startFishRotation();
                return IN_BOWL;
            }
        },
        IN_BOWL {
            @Override
            AnimationState nextState(final FishSwimmingHomePane pane) {
                pane.escapeFishBowl();
                return JUMPING;
            }
        },
        JUMPING {
            @Override
            AnimationState nextState(final FishSwimmingHomePane pane) {
                // this state has no trigger and will be handled externally
                return SWIMMING;
            }
        },
        SWIMMING {
            @Override
            AnimationState nextState(final FishSwimmingHomePane pane) {
                pane.startCelebration();
                return HOME;
            }
        },
        HOME {
            @Override
            AnimationState nextState(final FishSwimmingHomePane pane) {
                pane.stopCelebration();
                pane.reset();
                return OFF;
            }
        };

        abstract AnimationState nextState(FishSwimmingHomePane pane);
    }

    /**
     * One star per instance. The endless rotation and the back-and-forth translation are grouped
     * in one ParallelTransition, so a single stop halts both.
     */
    private final class CelebrationNodeAnimation {

        private final ImageView star;

        private final RotateTransition rotation;

        private final ParallelTransition parentTransition = new ParallelTransition();

        public CelebrationNodeAnimation() {
            star = new ImageView(getClass().getResource("/ch/schiller/recording/spiro/acquire/incentive/star.png").toExternalForm());
            star.setPreserveRatio(true);
            star.setVisible(false);

            rotation = new RotateTransition(Duration.seconds(1.0), star);
            rotation.setFromAngle(0.0);
            rotation.setToAngle(360.0);
            rotation.setCycleCount(RotateTransition.INDEFINITE);
            rotation.setInterpolator(Interpolator.LINEAR);
        }

        public ImageView getNode() {
            return star;
        }

        /**
         * A new translation is built on each call and replaces the group's children, so replaying
         * moves the star between the new points instead of adding a second translation. The star
         * is never relocated, so these offsets act as pane coordinates.
         */
        public void play(final Point2D fromPoint, final Point2D toPoint) {
            final TranslateTransition translation = new TranslateTransition(Duration.millis(500.0), star);
            translation.setFromX(fromPoint.getX());
            translation.setFromY(fromPoint.getY());
            translation.setToX(toPoint.getX());
            translation.setToY(toPoint.getY());

            translation.setAutoReverse(true);
            translation.setCycleCount(TranslateTransition.INDEFINITE);

            star.setVisible(true);

            parentTransition.getChildren().clear();
            parentTransition.getChildren().addAll(rotation, translation);
            parentTransition.play();
        }

        public void stop() {
            star.setVisible(false);
            parentTransition.stop();
        }
    }

    /**
     * Each JavaFX pulse draws one jump frame and advances globalFrameIndex by 2. On reaching 80
     * the timer stops itself, sets jumpAnimationFinished and starts swimming; this is the only
     * place startSwimming is called.
     */
    private class JumpTimer extends AnimationTimer {

        /**
         * True from the first drawn frame until the jump ends; startCelebration reads it to decide
         * whether to cut the jump short.
         */
        private volatile boolean running = false;

        @Override
        public void handle(final long now) {
            if (globalFrameIndex < TRANSITION_INDEX) {
                running = true;
                final Point2D location = computeProjectileMotion(globalFrameIndex);
                double angleDegrees = computeProjectileRotation(location.getX());
                fish.setRotate(angleDegrees);
                setFishOpacity();
                updateSplash();
                fish.relocate(location.getX(), location.getY());
                globalFrameIndex = globalFrameIndex + JUMP_FRAME_INCREMENT;
            } else {
                running = false;
                this.stop();
                jumpAnimationFinished.set(true);
                startSwimming();
            }
        }

        public boolean isRunning() {
            return running;
        }
    }

}

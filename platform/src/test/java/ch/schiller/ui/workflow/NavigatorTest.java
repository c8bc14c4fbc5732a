/*
 * Checks the lifecycle that Navigator drives through its views. A view is created when first
 * shown, paused when left, resumed when shown again, and destroyed when navigation returns to a
 * view below it. Views and navigation run on the JavaFX thread through FxTestSupport, which is
 * started once for the class. It also checks bindings that hold only while a view or
 * LifecycleComponentHelper is resumed, and how CycleAction steps through its items.
 */
package ch.schiller.ui.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.ui.FxTestSupport;
import ch.schiller.ui.workflow.lifecyclehelper.LifecycleComponentHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.layout.Region;
import javafx.util.StringConverter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NavigatorTest {

    /** A view that writes down its lifecycle calls and those of its component. */
    private static final class View extends ActivityView {
        final List<String> calls;
        final String name;

        /**
         * Every view uses the Review type and logs into a shared list, so one list records the
         * order of calls across all views.
         */
        View(Navigator navigator, String name, List<String> calls) {
            super(navigator, ViewType.Review, null);
            this.name = name;
            this.calls = calls;
            // The component's resume appears right after the view's own entry, because the
            // overrides log before calling super.
            register(new ILifecycleComponent() {
                @Override
                public void onResume() {
                    calls.add(name + ".component.resume");
                }
            });
        }

        @Override
        protected Region onCreate() {
            calls.add(name + ".create");
            return new Region();
        }

        @Override
        public void onResume() {
            calls.add(name + ".resume");
            super.onResume();
        }

        @Override
        public void onPause() {
            calls.add(name + ".pause");
            super.onPause();
        }

        @Override
        public void onDestroy() {
            calls.add(name + ".destroy");
            super.onDestroy();
        }
    }

    @BeforeAll
    static void startFx() {
        FxTestSupport.start();
    }

    @Test
    void viewsAreCreatedOnceResumedAndPausedOnSwitchingAndDestroyedWhenLeft() throws Exception {
        // The whole scenario runs on the JavaFX thread and returns the log, which is checked
        // afterwards.
        List<String> calls = FxTestSupport.onFx(() -> {
            List<String> log = new ArrayList<>();
            Navigator navigator = new Navigator();
            View home = new View(navigator, "home", log);
            View review = new View(navigator, "review", log);
            navigator.navigate(home);
            navigator.navigate(review);
            // back closes review and returns to home without creating home again.
            navigator.back();
            // home is already current, so this navigation logs nothing.
            navigator.navigate(home);
            assertSame(home, navigator.currentViewProperty().get());
            navigator.navigate(review);
            // home is open below review, so going there pauses and destroys review and then
            // resumes home.
            navigator.navigate(home);
            return log;
        });
        // a destroyed view is created anew; navigating to an open view returns to it
        assertEquals(List.of("home.create", "home.resume", "home.component.resume", "home.pause", "review.create",
                "review.resume", "review.component.resume", "review.pause", "review.destroy", "home.resume",
                "home.component.resume", "home.pause", "review.create", "review.resume", "review.component.resume",
                "review.pause", "review.destroy", "home.resume", "home.component.resume"), calls);
    }

    @Test
    void displayBindingsHoldOnlyWhileTheViewIsShown() throws Exception {
        FxTestSupport.onFx(() -> {
            Navigator navigator = new Navigator();
            List<String> log = new ArrayList<>();
            View first = new View(navigator, "first", log);
            View second = new View(navigator, "second", log);
            StringProperty source = new SimpleStringProperty("a");
            StringProperty target = new SimpleStringProperty();
            // Bound before first is shown; the binding holds only while first is the current view.
            first.bindWhenDisplayed(target, source);
            navigator.navigate(first);
            source.set("b");
            assertEquals("b", target.get());
            // Leaving first releases the binding, so target keeps "b" while source changes.
            navigator.navigate(second);
            source.set("c");
            assertEquals("b", target.get());
            // Returning rebinds the property, and target takes source's current value at once.
            navigator.back();
            assertEquals("c", target.get());
        });
    }

    @Test
    void helperBindsOnResumeAndReleasesOnPause() {
        // The helper is used here without the JavaFX thread.
        LifecycleComponentHelper helper = new LifecycleComponentHelper();
        StringProperty source = new SimpleStringProperty("a");
        StringProperty target = new SimpleStringProperty();
        helper.bindOnResume(target, source);
        // Nothing is bound before the first resume.
        assertEquals(null, target.get());
        helper.notifyResume();
        assertEquals("a", target.get());
        helper.notifyPause();
        source.set("b");
        assertEquals("a", target.get());
        helper.notifyResume();
        assertEquals("b", target.get());
        // After destroy, a resume no longer binds, so "c" never reaches target.
        helper.notifyDestroy();
        helper.notifyResume();
        source.set("c");
        assertEquals("b", target.get());
    }

    @Test
    void cycleActionStepsThroughItsItems() throws Exception {
        FxTestSupport.onFx(() -> {
            CycleAction<Integer> action = new CycleAction<>("Speed", ESchillerIcon.ECG_SPEED, new StringConverter<>() {
                @Override
                public String toString(Integer value) {
                    return value + " mm/s";
                }

                @Override
                public Integer fromString(String text) {
                    return null;
                }
            });
            action.getItems().setAll(25, 50, 100);
            // Starting from 50, each handle call moves to the next item, and after 100 it wraps
            // back to 25.
            action.selectedItemProperty().set(50);
            action.handle(null);
            assertEquals(100, action.selectedItemProperty().get());
            action.handle(null);
            assertEquals(25, action.selectedItemProperty().get());
            // The graphic is a Label that shows the converter's text for the selected item.
            assertEquals("25 mm/s", ((javafx.scene.control.Label) action.getGraphic()).getText());
        });
    }
}

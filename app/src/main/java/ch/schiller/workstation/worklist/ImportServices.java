/*
 * Starts and stops the three order import services. start makes sure the SemaXML import folder
 * exists and wraps the caller's problem consumer so each problem is logged first. It then
 * registers and starts one Polling service per processor. Each Polling schedules its step on the
 * task scheduler with a fixed delay, and all steps of all services take one shared lock, so
 * imports never overlap. stop finds the services again through ServiceLookup by their common
 * Polling type.
 */
package ch.schiller.workstation.worklist;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.recording.gdt.importer.IGDTImportService;
import ch.schiller.recording.gdt.importer.IGDTProcessor;
import ch.schiller.recording.sema2.importer.ISema2ImportService;
import ch.schiller.recording.sema2.importer.ISema2Processor;
import ch.schiller.recording.semaxml.ISemaXmlImportService;
import ch.schiller.services.TaskScheduler;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The order imports: GDT, SEMA2 and SemaXML. Each service, while it runs, lets its processor handle the next message
 * of its import folder every {@link #PERIOD_MS} milliseconds, on the program's task scheduler.
 */
public final class ImportServices {

    static final long PERIOD_MS = 500;

    private static final Logger LOG = LoggerFactory.getLogger(ImportServices.class);

    private ImportServices() {
    }

    /**
     * Registers the three import services with {@link ServiceLookup} and starts them. Problems with an imported file
     * are logged and handed to the consumer. Needs the persistence services, the settings service and the GDT and
     * SEMA2 config providers registered.
     */
    public static void start(Consumer<RuntimeException> problems) {
        try {
            // A failure here is only logged; the services start anyway.
            Files.createDirectories(SemaXmlImportSettings.load().getImportDirectory());
        } catch (IOException e) {
            LOG.warn("The SemaXML import folder cannot be made", e);
        }
        Consumer<RuntimeException> reported = e -> {
            // Logs the cause, which for a wrapped unknown error is the original exception.
            LOG.warn(e.getMessage(), e.getCause());
            problems.accept(e);
        };
        for (Polling service : List.of(new GDT(new GDTProcessor(reported)), new Sema2(new Sema2Processor(reported)),
                new SemaXml(new SemaXmlProcessor(reported)::processNextMessage))) {
            ServiceLookup.add(service);
            service.start();
        }
    }

    /** Stops the import services and removes them from {@link ServiceLookup}. */
    public static void stop() {
        // Every registered Polling is stopped and removed, so no references to the started
        // services need to be kept.
        for (Polling service : ServiceLookup.<Polling>lookupAll(Polling.class)) {
            service.stop();
            ServiceLookup.remove(service);
        }
    }

    /** Runs a processor step periodically; a step that fails is logged (once while it fails alike) and retried. */
    abstract static class Polling {
        private final Runnable step;
        private ScheduledFuture<?> task;
        /**
         * The toString of the last failure, or null after a successful step; it lets a repeating
         * failure be logged only once.
         */
        private String failure;

        Polling(Runnable step) {
            this.step = step;
        }

        public synchronized boolean start() {
            // A second start while running returns false, so a service never has two schedules.
            if (task != null) {
                return false;
            }
            // The first step runs at once, and each later one PERIOD_MS after the previous one
            // ends.
            task = TaskScheduler.getInstance().scheduleWithFixedDelay(this::poll, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
            return true;
        }

        public synchronized void stop() {
            if (task != null) {
                // Passing false lets a step that is already running finish instead of interrupting
                // it.
                task.cancel(false);
                task = null;
            }
        }

        public synchronized boolean isRunning() {
            return task != null;
        }

        private void poll() {
            try {
                synchronized (Polling.class) { // one import step at a time: two may bring the same patient
                    step.run();
                }
                // A success resets the memory, so the same failure coming back later is logged
                // again.
                failure = null;
            } catch (RuntimeException e) {
                // Failures are compared by toString, that is class and message; for example, a
                // message naming a different file logs again.
                if (!e.toString().equals(failure)) {
                    LOG.error("{} import failed", getClass().getSimpleName(), e);
                }
                failure = e.toString();
            }
        }
    }

    static final class GDT extends Polling implements IGDTImportService {
        GDT(IGDTProcessor processor) {
            super(processor::processNextMessage);
        }
    }

    static final class Sema2 extends Polling implements ISema2ImportService {
        Sema2(ISema2Processor processor) {
            super(processor::processNextMessage);
        }
    }

    static final class SemaXml extends Polling implements ISemaXmlImportService {
        SemaXml(Runnable processor) {
            super(processor);
        }
    }
}

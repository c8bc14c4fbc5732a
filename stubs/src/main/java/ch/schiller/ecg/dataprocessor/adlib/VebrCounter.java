/*
 * Stand-in for the arrhythmia library's counter of ventricular extrasystoles (VEBR, beats per
 * minute). It reads the QRS triggers of the wave data it is given: a beat that comes earlier than
 * 80 % of the running mean of the intervals between normal beats is premature. Its callers feed it only
 * when the licence grants arrhythmia detection.
 */
package ch.schiller.ecg.dataprocessor.adlib;

import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.pdms.model.event.ArrhythmiaEvent;
import ch.schiller.ecg.pdms.model.event.EArrhythmia;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Each premature beat is an arrhythmia event at its time (ms since the first sample after a reset):
 * a ventricular extrasystole, or a couplet when the beat before was premature too. The rate is the
 * number of premature beats within the last minute of samples. While the JavaFX toolkit runs, both
 * properties change on its thread.
 */
public class VebrCounter implements ISampleDataListener {

    static final double PREMATURE = 0.8;

    private final ObjectProperty<Integer> vebrPerMinute = new SimpleObjectProperty<>();
    private final ReadOnlyObjectWrapper<ArrhythmiaEvent> arrhythmiaEvent = new ReadOnlyObjectWrapper<>();
    private final Deque<Long> premature = new ArrayDeque<>();
    private long samplesSeen;
    private double rate;
    private long lastBeat = -1;
    private boolean lastPremature;
    private double meanRr = -1;

    public ObjectProperty<Integer> vebrPerMinuteProperty() {
        return vebrPerMinute;
    }

    public ReadOnlyObjectProperty<ArrhythmiaEvent> arrythmiaEventProperty() {
        return arrhythmiaEvent.getReadOnlyProperty();
    }

    @Override
    public synchronized void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
        if (channel.getDataType() != EDataType.WAVEDATA) {
            return;
        }
        rate = samples.getMetaData().getSamplingFrequency().getHertz();
        for (int idx = samples.findMarker(EMarker.QRS_TRIGGER, 0); idx >= 0;
                idx = samples.findMarker(EMarker.QRS_TRIGGER, idx + 1)) {
            beat(samplesSeen + idx);
        }
        samplesSeen += samples.getSampleCount();
        while (!premature.isEmpty() && premature.peekFirst() <= samplesSeen - 60 * rate) {
            premature.removeFirst();
        }
        Integer count = premature.size();
        publish(() -> vebrPerMinute.set(count));
    }

    private void beat(long position) {
        if (lastBeat >= 0) {
            long rr = position - lastBeat;
            if (meanRr > 0 && rr < PREMATURE * meanRr) {
                premature.addLast(position);
                ArrhythmiaEvent event = new ArrhythmiaEvent((int) Math.round(position * 1000 / rate),
                        lastPremature ? EArrhythmia.Couplet : EArrhythmia.Ventricular_Extrasystole);
                publish(() -> arrhythmiaEvent.set(event));
                lastPremature = true;
            } else {
                // the pause after a premature beat is no normal interval
                if (!lastPremature) {
                    meanRr = meanRr < 0 ? rr : 0.875 * meanRr + 0.125 * rr;
                }
                lastPremature = false;
            }
        }
        lastBeat = position;
    }

    /** Forgets all beats; the rate and the last event become null. */
    public synchronized void reset() {
        premature.clear();
        samplesSeen = 0;
        lastBeat = -1;
        lastPremature = false;
        meanRr = -1;
        publish(() -> {
            vebrPerMinute.set(null);
            arrhythmiaEvent.set(null);
        });
    }

    private static void publish(Runnable change) {
        if (Platform.isFxApplicationThread()) {
            change.run();
            return;
        }
        try {
            Platform.runLater(change);
        } catch (IllegalStateException toolkitNotRunning) {
            change.run();
        }
    }
}

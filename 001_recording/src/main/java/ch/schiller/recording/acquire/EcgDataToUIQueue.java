package ch.schiller.recording.acquire;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.StreamingEcgLayer;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;
import ch.schiller.services.datamanager.DataDevices;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javafx.animation.AnimationTimer;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements an {@link ISampleDataListener interface} which buffers the incoming ECG samples in a queue and takes them out in
 * regular intervals. Reading the samples from the queue is triggered by a {@link TimerReceiver} (which is called on the pulses of the
 * internal {@link AbstractMasterTimer}.
 *
 */
public final class EcgDataToUIQueue implements ISampleDataListener {
    private static final Logger LOG = LoggerFactory.getLogger(EcgDataToUIQueue.class);

    /**
     * This receiver runs on every master timer pulse while polling is active. The queue is the
     * hand-off between the caller of sampleDataAdded and the pulse.
     */
    private final AnimationTimer timer = new AnimationTimer() {
        @Override
        public void handle(long now) {
            pushSamplesToUI();
        }
    };
    private final BlockingQueue<ISampleList2D> sampleDataQueue;
    private final CurveGroupLayer curveGroup;
    private final InvalidationListener curveListener;
    private List<StreamingEcgLayer> streamingLayers;
    /**
     * Volatile so that a change made by startPolling or stopPolling is seen by sampleDataAdded
     * without locking.
     */
    private volatile boolean active;

    /**
     * 
     * Constructs an {@link EcgDataToUIQueue} instance.
     * 
     * @param curveGroup the used {@link CurveGroupLayer}
     */
    public EcgDataToUIQueue(final CurveGroupLayer curveGroup) {
        this.curveGroup = curveGroup;
        // synchronize internal list when curves are added or removed
        this.curveListener = o -> {
            // The field is replaced with a new list rather than changed in place. pushSamplesToUI
            // reads whatever list the field holds at that moment.
            streamingLayers = curveGroup.getLayers(StreamingEcgLayer.class, true);
        };
        // Holds at most 1000 blocks. Once the queue is full, offer fails and this listener
        // unregisters itself, so the display receives no further data.
        this.sampleDataQueue = new LinkedBlockingQueue<>(1000);
        this.streamingLayers = curveGroup.getLayers(StreamingEcgLayer.class, true);
        // Moves the curve listener from the old layout's curve list to the new one. Curve changes
        // then keep refreshing streamingLayers after the layout is replaced.
        this.curveGroup.curveLayerLayoutProperty().addListener((ChangeListener<ICurveLayerLayout>) (observable, oldValue, newValue) -> {
            if (oldValue != null) {
                oldValue.getEcgCurveLayers().removeListener(curveListener);
            }
            if (newValue != null) {
                newValue.getEcgCurveLayers().addListener(curveListener);
            }
        });
        // Covers the layout present at construction; the property listener above only handles
        // later replacements.
        this.curveGroup.getCurveLayerLayout().getEcgCurveLayers().addListener(curveListener);

    }

    @Override
    public void sampleDataAdded(final ChannelMetaData channel, final ISampleList2D sampleData) {
        if (channel.getDataType() == EDataType.WAVEDATA) {
            if (!active) {
                LOG.warn("Received data while not in active mode");
                return;
            }
            // offer never blocks the caller. It returns false only when all 1000 slots are taken.
            if (!this.sampleDataQueue.offer(sampleData)) {
                LOG.error("UI queue full");
                // stop receiving data completely
                DataDevices.getInstance().removeVisualisationListener(this);
            }
        }
    }

    /**
     * Every block is handed to every streaming layer, setting the sampling frequency before each
     * addSamples. The curve group takes its metadata from the last block handled. An empty queue
     * does nothing.
     */
    private void pushSamplesToUI() {
        int size = sampleDataQueue.size();
        // With more than two blocks (e.g. 5), the whole queue is drained at once. With 1 or 2,
        // exactly that many polls are made, so blocks arriving meanwhile wait for the next pulse.
        if (size > 2) {
            List<ISampleList2D> sampleLists = new ArrayList<>(sampleDataQueue.size());
            // drainTo may take more blocks than were counted, because producers keep adding.
            sampleDataQueue.drainTo(sampleLists);
            for (int index = 0; index < streamingLayers.size(); index++) {
                for (int listIdx = 0; listIdx < sampleLists.size(); listIdx++) {
                    ISampleList2D sampleData = sampleLists.get(listIdx);
                    streamingLayers.get(index).setSamplingFrequency(sampleData.getMetaData().getSamplingFrequency());
                    streamingLayers.get(index).addSamples(sampleData);
                }
            }
            // update metadata of curve group
            this.curveGroup.setMetaData(sampleLists.get(sampleLists.size() - 1).getMetaData());
        } else {
            for (int dataBlock = 0; dataBlock < size; dataBlock++) {
                final ISampleList2D sampleData = this.sampleDataQueue.poll();
                // poll can return null if clear() emptied the queue after the size was read. In
                // that case this pulse may not update the metadata.
                if (sampleData != null) {
                    for (int index = 0; index < streamingLayers.size(); index++) {
                        streamingLayers.get(index).setSamplingFrequency(sampleData.getMetaData().getSamplingFrequency());
                        streamingLayers.get(index).addSamples(sampleData);
                    }
                    if (dataBlock == size - 1) {
                        // update metadata of curve group
                        this.curveGroup.setMetaData(sampleData.getMetaData());
                    }
                }
            }
        }
    }

    /**
     * Clears the buffer queue.
     */
    public void clear() {
        this.sampleDataQueue.clear();
    }

    /**
     * Starts polling on the master timer pulses; should be executed whenever the UI should display the samples in real-time.
     */
    public void startPolling() {
        // Guarded so the receiver is added to the timer only once; repeated calls do nothing.
        if (!active) {
            active = true;
            timer.start();
        }
    }

    /**
     * Stops polling; used when the real-time display should be stopped.
     */
    public void stopPolling() {
        if (active) {
            // Blocks still queued are kept; clear() discards them.
            timer.stop();
            active = false;
        }
    }
}

/*
 * Declares the contract for the platform-specific QRS beepers: an activation flag, sample
 * reception, and a stop call.
 */
package ch.schiller.recording.acquire;

import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;

import javafx.beans.property.BooleanProperty;

public interface IQRSBeeperImpl extends ISampleDataListener {
    public BooleanProperty activeProperty();

    public void stop();
}

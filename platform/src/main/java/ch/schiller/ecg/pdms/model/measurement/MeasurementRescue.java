package ch.schiller.ecg.pdms.model.measurement;

public class MeasurementRescue {
}

package ch.schiller.ecg.pdms.model.event.renderer;

public class EventRenderer {
}

package ch.schiller.ecg.pdms.model.event.renderer;

public class EventTypeRendererConfig {
}

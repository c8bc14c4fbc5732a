/*
 * Holds the locale that the event renderer uses, replaces null by the default locale at
 * construction, and compares configs by that locale alone.
 */
package ch.schiller.ecg.pdms.model.event.renderer;

import java.util.Locale;
import java.util.Objects;

/** How events are rendered as text: the language of the texts and numbers. */
public class EventTypeRendererConfig {

    private final Locale locale;

    public EventTypeRendererConfig(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof EventTypeRendererConfig && Objects.equals(locale, ((EventTypeRendererConfig) obj).locale);
    }

    /**
     * Matches equals, so equal configs hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(locale);
    }
}

/*
 * Wraps a GenericReportConfig and exposes its values to the formats, mostly by plain delegation. A
 * few members add behaviour: the report language is resolved from an optional override, then the
 * settings, then the JVM default; format parameters are looked up by key and parsed by their
 * descriptor; events are filtered against the selected types or a fixed set of bookkeeping types;
 * and dates, times and durations are formatted in the resolved language and the system time zone.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.EAltitude;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ecg.pdms.model.ETemperature;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.generic.GenericReportConfig;

import java.awt.Color;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The configuration a report is printed with: the report settings, the values of the format parameters
 * and, optionally, the format to print.
 */
public class ReportConfig {

    /** Events that only structure a recording; the event reports leave them out unless asked for. */
    private static final Set<EEventType> BOOKKEEPING = EnumSet.of(EEventType.START_RECORD, EEventType.END_RECORD,
            EEventType.START_SUBRECORD, EEventType.END_SUBRECORD, EEventType.EXERCISE_RECORD_CONFIG,
            EEventType.SPIROMETRY_RECORD_CONFIG, EEventType.SPIROMETRY_GUIDELINE, EEventType.EXTERNAL_DEVICETYPE,
            EEventType.REFERENCE, EEventType.REFERENCE_DEPRECATED, EEventType.CALIBRATION, EEventType.AUDIT,
            EEventType.ADDITIONAL_PARAMETER);

    private final GenericReportConfig settings;
    private String reportFormatKey;
    /**
     * Null until setLocale is called; getLocale then falls back to the settings.
     */
    private Locale locale;

    public ReportConfig(GenericReportConfig settings) {
        this.settings = Objects.requireNonNull(settings);
    }

    public GenericReportConfig getSettings() {
        return settings;
    }

    /** Key of the format to print, or null for the default format of the recording type. */
    public String getReportFormatKey() {
        return reportFormatKey;
    }

    public void setReportFormatKey(String reportFormatKey) {
        this.reportFormatKey = reportFormatKey;
    }

    /** The language of this report; without one set, that of the settings or the program. */
    public Locale getLocale() {
        // Order of precedence: the override set here, then the language tag of the settings, then
        // Locale.getDefault. A null or blank tag counts as unset; a tag such as de-CH becomes that
        // locale.
        if (locale != null) {
            return locale;
        }
        String language = settings.getLanguage();
        return language == null || language.isBlank() ? Locale.getDefault() : Locale.forLanguageTag(language);
    }

    /** Prints this report in the language, whatever the settings say. */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /** The value of a format parameter, its default when none is set. */
    public <T> T getParamValue(ConfigParamDesc<T> param) {
        // The raw value is found by the parameter's key, so a missing entry hands null to parse.
        return param.parse(settings.getParameters().get(param.getKey()));
    }

    public boolean isThermalPrintout() {
        return settings.isThermalPrintout();
    }

    public ELeadOrder getLeadOrder() {
        return settings.getLeadOrder();
    }

    public ISignal getSelectedRhythm1() {
        return settings.getSelectedRhythm1();
    }

    public ISignal getSelectedRhythm2() {
        return settings.getSelectedRhythm2();
    }

    public ISignal getSelectedRhythm3() {
        return settings.getSelectedRhythm3();
    }

    public ISignal getExerciseDefaultLead() {
        return settings.getExerciseDefaultLead();
    }

    public ECalculatedSignal getQtcSignal() {
        return settings.getQtcSignal();
    }

    public boolean isShowExerciseAbsoluteTime() {
        return settings.isShowExerciseAbsoluteTime();
    }

    public boolean isShowVES() {
        return settings.isShowVES();
    }

    public boolean isShowLactate() {
        return settings.isShowLactate();
    }

    public boolean isShowSpO2() {
        return settings.isShowSpO2();
    }

    public boolean isShowAbortReason() {
        return settings.isShowAbortReason();
    }

    public boolean isShowSpirometryLastCalibration() {
        return settings.isShowSpirometryLastCalibration();
    }

    public boolean isShowRomhiltEstes() {
        return settings.isShowRomhiltEstes();
    }

    public boolean isShowExerciseReferenceCurve() {
        return settings.isShowExerciseReferenceCurve();
    }

    public Color getExerciseReferenceColor() {
        // The int is packed RGB; java.awt.Color ignores its top byte here, so the colour is always
        // opaque.
        return new Color(settings.getExerciseReferenceColor());
    }

    public ETemperature getTemperatureUnit() {
        return settings.getTemperatureUnit();
    }

    public EAltitude getAltitudeUnit() {
        return settings.getAltitudeUnit();
    }

    public ESpeed getSpeedUnit() {
        return settings.getSpeedUnit();
    }

    public ETimeFormat getTimeFormat() {
        return settings.getTimeFormat();
    }

    public ELineWidth getLineWidth() {
        return settings.getLineWidth();
    }

    public String getHeaderText() {
        return settings.getHeaderText();
    }

    /** The events of the list that the event reports print, in time order. */
    public List<Event> getSelectedEvents(IEventList eventList) {
        // The selection is read once per call. A null or empty selection keeps every event except
        // BOOKKEEPING, while a non-empty one keeps exactly the selected types, bookkeeping types
        // included; the stream keeps the order of getAllEvents.
        List<EEventType> types = settings.getSelectedEventTypes();
        return eventList.getAllEvents().stream()
                .filter(e -> types == null || types.isEmpty() ? !BOOKKEEPING.contains(e.getEventType()) : types.contains(e.getEventType()))
                .collect(Collectors.toList());
    }

    /** Date and time in the report language and the local time zone. */
    public String formatDateTime(ZonedDateTime time) {
        return format(time, DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM));
    }

    /** Time of day, as 14:05:09. */
    public String formatTime(ZonedDateTime time) {
        // The pattern is fixed and on a 24-hour clock, so the locale set in format does not change
        // its layout.
        return format(time, DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    private String format(ZonedDateTime time, DateTimeFormatter formatter) {
        // A null time prints "-". Otherwise the instant is moved to the system default zone and
        // formatted with getLocale, which is read on every call, so a later setLocale affects the
        // next call.
        return time == null ? "-" : formatter.withLocale(getLocale()).format(time.withZoneSameInstant(ZoneId.systemDefault()));
    }

    /** A duration as m:ss, or h:mm:ss from one hour on. */
    public String formatDuration(long millis) {
        // Milliseconds are truncated and the sign is printed once in front: -65000 gives 65 s and
        // "-1:05", 3725000 gives 3725 s and "1:02:05". Below an hour the minutes are not wrapped,
        // so 3599000 gives "59:59".
        long seconds = Math.abs(millis) / 1000;
        String sign = millis < 0 ? "-" : "";
        if (seconds >= 3600) {
            return String.format("%s%d:%02d:%02d", sign, seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%s%d:%02d", sign, seconds / 60, seconds % 60);
    }
}

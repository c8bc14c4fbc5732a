/*
 * Turns placeholder text blocks in rhythm ECG interpretation text into strings. getValue maps the
 * block id to an ERhythmEcgPlaceholder and hands ids that match none to the patient-visit
 * superclass. TestDuration is computed from the first END_RECORD event in the model's latest event
 * list. Its timestamp is treated as elapsed milliseconds and formatted as minutes and seconds,
 * with hours added once the duration reaches one hour.
 */
package ch.schiller.recording.rhythmecg.interpretation;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.recording.PatientVisitRecordingPlaceholderSupport;
import ch.schiller.recording.rhythmecg.IRhythmEcgModel;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;

/**
 * Placeholder support for resting ECG recordings.
 * <p>
 * It supports all placeholders given by {@link PatientVisitRecordingPlaceholderSupport#getValue(Object, PlaceholderTextBlock)} as well as
 * all additional placeholders contained in {@link ERhythmEcgPlaceholder}.
 * </p>
 */
public class RhythmEcgPlaceholderSupport extends PatientVisitRecordingPlaceholderSupport<IRhythmEcgModel>
{
    /**
     * Used below one hour. For example, 754 000 ms is 754 s, which prints as 12:34.
     */
    private final static DateTimeFormatter MINUTE_FORMATTER = DateTimeFormatter.ofPattern("mm:ss");
    /**
     * Used from one hour on. The hour is not zero-padded, so 3 723 000 ms prints as 1:02:03.
     */
    private final static DateTimeFormatter HOUR_FORMATTER = DateTimeFormatter.ofPattern("h:mm:ss");

    /**
     * @param displaySeconds
     * @param dateFormatSetting
     * @param timeFormatSetting
     * @param heightSetting
     * @param weightSetting
     */
    public RhythmEcgPlaceholderSupport(boolean displaySeconds, ReadOnlyObjectProperty<EDateFormat> dateFormatSetting,
                                       ReadOnlyObjectProperty<ETimeFormat> timeFormatSetting,
                                       ReadOnlyObjectProperty<EHeight> heightSetting, ReadOnlyObjectProperty<EWeight> weightSetting)
    {
        super(displaySeconds, dateFormatSetting, timeFormatSetting, heightSetting, weightSetting);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getValue(IRhythmEcgModel model, PlaceholderTextBlock placeholderTextBlock)
    {
        // fromId returns null for any id that names no rhythm placeholder, and that null selects
        // the superclass path below.
        ERhythmEcgPlaceholder placeholder = ERhythmEcgPlaceholder.fromId(placeholderTextBlock.getId());

        if (placeholder == null)
        {
            return super.getValue(model, placeholderTextBlock);
        }

        switch (placeholder)
        {
            case TestDuration:
                return getTestDuration(model);

            default:
                // Reached only if a constant is added to ERhythmEcgPlaceholder without a matching
                // case here.
                throw new IllegalStateException("Placeholder [" + placeholder + "] is not handled");
        }
    }


    private String getTestDuration(IRhythmEcgModel model)
    {
        // Reads the latest event list rather than the original one, so the duration follows the
        // current interpretation of the events.
        List<Event> events = ((IEventList) model.latestEventListProperty().get()).getEvents(EEventType.END_RECORD);

        if (events.isEmpty())
        {
            // Without an end-of-record event the placeholder shows two dashes instead of a time.
            return "--";
        }

        EndRecordEvent endRecordingEvent = (EndRecordEvent) events.get(0);
        // Adding the duration to midnight gives a LocalTime, which the time-of-day formatters
        // above can print.
        LocalTime duration = LocalTime.ofSecondOfDay(0).plus(Duration.ofMillis(endRecordingEvent.getTimestamp()));

        // Picking the pattern by hour keeps short recordings free of a leading hour field.
        if (duration.getHour() > 0)
        {
            return duration.format(HOUR_FORMATTER);
        }
        else
        {
            return duration.format(MINUTE_FORMATTER);
        }
    }
}

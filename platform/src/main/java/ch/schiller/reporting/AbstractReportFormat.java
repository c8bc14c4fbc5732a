/*
 * Shared base for report formats: it keeps the key, a list of configurable parameters that is
 * unique by key, and the set of lead groups the format prints. A subclass passes its key to the
 * constructor and there fills supportedLeadGroups and registers its parameters. It can call
 * doesInterpretationFit to answer needsCoverPage.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.ELeadGroup;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Base of the report formats: key, parameters and the lead groups a format prints. */
public abstract class AbstractReportFormat implements IReportFormat {

    /** The lead groups the format prints; the subclass fills it in its constructor. */
    protected final Set<ELeadGroup> supportedLeadGroups = EnumSet.noneOf(ELeadGroup.class);

    private final String key;
    private final List<ConfigParamDesc<?>> parameters = new ArrayList<>();

    /**
     * A null key fails here with a NullPointerException, so getKey and toString never return null.
     */
    protected AbstractReportFormat(String key) {
        this.key = Objects.requireNonNull(key);
    }

    @Override
    public String getKey() {
        return key;
    }

    /** Makes a parameter configurable for this format; registering a key again changes nothing. */
    protected void registerParameter(ConfigParamDesc<?> parameter) {
        // Linear search by key: the first registration of a key wins, and the list keeps
        // registration order.
        if (parameters.stream().noneMatch(p -> p.getKey().equals(parameter.getKey()))) {
            parameters.add(parameter);
        }
    }

    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup) {
        // Answers from the set the subclass filled; a format that adds no group supports none.
        return supportedLeadGroups.contains(leadGroup);
    }

    /**
     * True when the latest interpretation, wrapped at wrapLength characters and at the width of the
     * interpretation header, takes at most maxLines lines.
     */
    protected boolean doesInterpretationFit(IGraphicsContext graphics, ReportData reportData, int maxLines, int wrapLength) {
        try {
            // Example: an interpretation laid out to 5 lines with maxLines 4 gives false. The
            // layout's IOException is rethrown unchecked so callers such as needsCoverPage need
            // not declare it.
            return InterpretationHeader.layoutInterpretation(graphics, reportData, wrapLength, InterpretationHeader.WIDTH).size() <= maxLines;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return key;
    }
}

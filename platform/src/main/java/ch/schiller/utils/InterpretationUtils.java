/*
 * Builds automatic interpretations from an algorithm's statement codes. createInterpretation fills
 * in the mode, the algorithm as author, the UTC time, a validated flag of zero, and the document
 * from createDocument. The second overload adds an alternate document from advice codes.
 * createDocument looks up each code's text in the provider's map for the default locale and writes
 * one HTML paragraph with an escaped span per known code, with lines split by br. It also adds a
 * TextBlockRef per code to the document.
 */
package ch.schiller.utils;

import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ecg.utils.IntegerList;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

/**
 * Makes interpretations from the statement codes of an analysis algorithm. Each code is an acronym of a provider;
 * the document holds the acronyms' texts, one a line, and a reference to each. The document text is HTML as the
 * interpretation editor writes it: one paragraph whose lines are separated by {@code <br>}, each acronym a
 * {@code <span data-type="acronym" data-domain="..." data-id="...">} element, so that the editor finds the blocks
 * again. Codes the provider does not know are left out.
 */
public final class InterpretationUtils {

    private InterpretationUtils() {
    }

    /**
     * An automatic interpretation described by the algorithm (named by its version) now, with the statements of the
     * codes.
     */
    public static Interpretation createInterpretation(String algorithmVersion, IntegerList codes,
            IAcronymProvider provider) {
        Interpretation interpretation = new Interpretation();
        // Marks the interpretation as automatic and puts the algorithm version where a person's
        // name would go.
        interpretation.setMode(EInterpretationMode.Auto);
        interpretation.setDescribedBy(new ResponsiblePerson(algorithmVersion, null, null));
        // Stamps the time now in UTC, so the stored time does not depend on the workstation's
        // zone.
        interpretation.setDescribedDateTime(ZonedDateTime.now(ZoneOffset.UTC));
        // Set to 0, so a new automatic interpretation starts out not validated.
        interpretation.setValidated((byte) 0);
        interpretation.setDocument(createDocument(codes, provider));
        return interpretation;
    }

    /**
     * As {@link #createInterpretation(String, IntegerList, IAcronymProvider)}, with the advice codes of a second
     * provider (for example the athlete criteria) as the alternate document.
     */
    public static Interpretation createInterpretation(String algorithmVersion, IntegerList codes,
            IAcronymProvider provider, IntegerList adviceCodes, IAcronymProvider adviceProvider) {
        Interpretation interpretation = createInterpretation(algorithmVersion, codes, provider);
        // The alternate document is set only when both the codes and their provider are given;
        // otherwise the result equals the first overload's.
        if (adviceCodes != null && adviceProvider != null) {
            interpretation.setAlternateDocument(createDocument(adviceCodes, adviceProvider));
        }
        return interpretation;
    }

    /** A document with the texts of the codes that the provider knows, in the order of the codes. */
    public static TextBlockDocument createDocument(IntegerList codes, IAcronymProvider provider) {
        TextBlockDocument document = new TextBlockDocument();
        // The document's MIME type comes from the provider, not from this class.
        document.setMimeType(provider.getMimeType());
        // The texts are in the default locale, so the same codes give different text on
        // differently configured machines.
        Map<Integer, String> texts = provider.getTextBlockMap(Locale.getDefault());
        StringBuilder html = new StringBuilder("<html><body><p>");
        // A null code list is treated as empty and gives an empty paragraph.
        for (int i = 0; codes != null && i < codes.size(); i++) {
            int code = codes.get(i);
            String text = texts.get(code);
            // A code missing from the provider's map is skipped without a trace in the text or the
            // references.
            if (text == null) {
                continue;
            }
            TextBlockRef ref = new TextBlockRef(provider.getDomainId(), code);
            // The span is written only when the document's reference collection accepts the new
            // reference, so the text and the references stay in step.
            if (document.getTextBlockRefs().add(ref)) {
                // After add, a size above 1 means this is not the first block, so br goes only
                // between blocks. For codes [5, 99, 7] with 99 unknown, the result is span(5), br,
                // span(7).
                if (document.getTextBlockRefs().size() > 1) {
                    html.append("<br>");
                }
                // The domain id and the text are escaped. The code is an int, so it is written as
                // it is.
                html.append("<span data-type=\"acronym\" data-domain=\"").append(escape(provider.getDomainId()))
                        .append("\" data-id=\"").append(code).append("\">").append(escape(text)).append("</span>");
            }
        }
        html.append("</p></body></html>");
        document.setText(html.toString());
        return document;
    }

    /** The text with the characters that HTML gives a meaning escaped. */
    public static String escape(String text) {
        // The text must not be null, since length is read first. Each &, <, > and " is replaced by
        // its entity, and all other characters pass unchanged. For example, a<"b" becomes
        // a&lt;&quot;b&quot;.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}

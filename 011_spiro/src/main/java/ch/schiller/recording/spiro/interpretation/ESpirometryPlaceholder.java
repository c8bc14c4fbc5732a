/*
 * Lists the spirometry values that an interpretation text can use as placeholders. Each
 * placeholder's id is its constant name, and its label comes from EnumTranslator.
 * SpirometryPlaceholderSupport turns an id back into a constant through fromId.
 */
package ch.schiller.recording.spiro.interpretation;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

enum ESpirometryPlaceholder implements IPlaceholder {

    NormalsType,
    CigarettesPerDay,
    YearsSmoking,
    PackYears,
    FVCPredicted,
    BestPreFVC,
    BestPreFVCRel,
    BestPostFVC,
    BestPostFVCRel,
    FVCRelDifference,
    FEV1_0Predicted,
    BestPreFEV1_0,
    BestPreFEV1_0Rel,
    BestPostFEV1_0,
    BestPostFEV1_0Rel,
    FEV1_0RelDifference,
    FEV1_0PerFVCPredicted,
    BestPreFEV1_0PerFVC,
    BestPreFEV1_0PerFVCRel,
    BestPostFEV1_0PerFVC,
    BestPostFEV1_0PerFVCRel,
    FEV1_0PerFVCRelDifference,
    PEFPredicted,
    BestPrePEF,
    BestPrePEFRel,
    BestPostPEF,
    BestPostPEFRel,
    PEFRelDifference,
    SVCPredicted,
    BestPreSVC,
    BestPreSVCRel,
    BestPostSVC,
    BestPostSVCRel,
    SVCRelDifference,
    MVVPredicted,
    BestPreMVV,
    BestPreMVVRel,
    BestPostMVV,
    BestPostMVVRel,
    MVVRelDifference;

    @Override
    public String getId() {
        // The id is exactly the constant name, so renaming a constant changes the id that fromId
        // and SpirometryPlaceholderProvider.getPlaceholder match against.
        return name();
    }

    @Override
    public String getDisplayName() {
        return EnumTranslator.translate(this);
    }

    /**
     * Does a linear scan over all constants and compares ids case-sensitively.
     */
    public static ESpirometryPlaceholder fromId(final String id) {
        for (ESpirometryPlaceholder p : ESpirometryPlaceholder.values()) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        // Unknown ids and a null id end up here. For example, fromId("FVC") returns null because
        // only the exact name FVCPredicted matches.
        return null;
    }

}

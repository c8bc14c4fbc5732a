/*
 * Lists the integer codes accepted for CCAA advice and labels them with the RECG_CCAA document
 * type; AbstractETMWorker uses a new instance as the advice provider when CCAA is selected.
 */
package ch.schiller.recording.recg.analyze;

import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.utils.IntegerList;

public final class RecgCcaaAcronymProvider extends AbstractRecgAcronymProvider {

    @Override
    protected IntegerList getSupportedAcronyms() {
        return new IntegerList(new int[] {
                0x5D03, 0x5D04, 0x5D0C,
                0x5E03, 0x5E0C,
                0x5F03, 0x5F04, 0x5F0C,
                0x5103, 0x5203, 0x5303, 0x5404, 0x5504, 0x560B, 0x570C });
    }

    public ETextblockDocumentMimeType getMimeType() {
        return ETextblockDocumentMimeType.RECG_CCAA;
    }
}

/*
 * Lists the integer codes accepted for the original athlete advice set and labels them with the
 * RECG_SPORT type; AbstractETMWorker picks it as the advice provider for the Athlete algorithm.
 */
package ch.schiller.recording.recg.analyze;

import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.utils.IntegerList;

public final class RecgEtmSportAcronymProvider extends AbstractRecgAcronymProvider {

    @Override
    protected IntegerList getSupportedAcronyms() {
        // Codes 0xE080 and 0xE081 are shared with the 2017 list.
        return new IntegerList(new int[] {
                0xE001, 0xE002, 0xE003, 0xE004, 0xE005, 0xE006, 0xE007, 0xE008, 0xE009, 0xE00A, 0xE00B, 0xE00C, 0xE00D,
                0xE00E, 0xE00F, 0xE010, 0xE011, 0xE080, 0xE081,
                0xE101, 0xE102, 0xE103, 0xE104, 0xE105, 0xE106, 0xE107, 0xE108, 0xE109, 0xE10A, 0xE10B, 0xE10C, 0xE10D,
                0xE10E, 0xE10F, 0xE110, 0xE111 });
    }

    public ETextblockDocumentMimeType getMimeType() {
        return ETextblockDocumentMimeType.RECG_SPORT;
    }
}

/*
 * Lists the integer codes accepted for the 2017 athlete advice set and labels them with the
 * RECG_SPORT2 type; AbstractETMWorker picks it as the advice provider for the Athlete2017
 * algorithm.
 */
package ch.schiller.recording.recg.analyze;

import ch.schiller.ecg.pdms.model.ETextblockDocumentMimeType;
import ch.schiller.ecg.utils.IntegerList;

public final class RecgEtmSport2017AcronymProvider extends AbstractRecgAcronymProvider {

    @Override
    protected IntegerList getSupportedAcronyms() {
        // 0xE080 and 0xE081 also appear in the older sport list, while 0xE082 appears only here.
        return new IntegerList(new int[] {
                0xE021, 0xE022, 0xE023, 0xE024, 0xE025, 0xE026, 0xE027, 0xE028, 0xE029, 0xE02A, 0xE02B, 0xE02C, 0xE02D,
                0xE02E, 0xE02F, 0xE030, 0xE031, 0xE080, 0xE081, 0xE082,
                0xE041, 0xE042, 0xE043, 0xE044, 0xE045,
                0xE121, 0xE122, 0xE123, 0xE124, 0xE125, 0xE126, 0xE127, 0xE128, 0xE129, 0xE12A, 0xE12B, 0xE12C, 0xE12D,
                0xE12E, 0xE12F, 0xE130, 0xE131,
                0xE141, 0xE142, 0xE143, 0xE144, 0xE145,
                0xE161, 0xE162, 0xE163, 0xE164, 0xE165, 0xE166, 0xE167, 0xE168, 0xE169, 0xE16A, 0xE16B });
    }

    public ETextblockDocumentMimeType getMimeType() {
        return ETextblockDocumentMimeType.RECG_SPORT2;
    }
}

/*
 * Builds the shared sport pane over the given model, with every criterion of the older criterion
 * enum and its matching acronym provider. Its node id is set to "EtmSportView".
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.ecg.dataprocessor.etm.sport.EETMSportCriterion;
import ch.schiller.recording.recg.analyze.RecgEtmSportAcronymProvider;

import java.util.Arrays;

public final class EtmSportPane extends AbstractEtmSportPane
{
    public EtmSportPane(IRestingEcgModel restingEcgModel)
    {
        super(restingEcgModel, Arrays.asList(EETMSportCriterion.values()), new RecgEtmSportAcronymProvider());
        this.setId("EtmSportView");
    }
}

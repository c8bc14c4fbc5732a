/*
 * Builds the shared sport pane over the given model, with every 2017 criterion in declaration
 * order and the matching 2017 acronym provider. Its node id is set to "EtmSport2017View".
 */
package ch.schiller.recording.recg.ui;

import ch.schiller.ecg.dataprocessor.etm.sport.EETMSport2017Criterion;
import ch.schiller.recording.recg.analyze.RecgEtmSport2017AcronymProvider;

import java.util.Arrays;

public final class EtmSport2017Pane extends AbstractEtmSportPane
{
    public EtmSport2017Pane(IRestingEcgModel restingEcgModel)
    {
        super(restingEcgModel, Arrays.asList(EETMSport2017Criterion.values()), new RecgEtmSport2017AcronymProvider());
        this.setId("EtmSport2017View");
    }
}

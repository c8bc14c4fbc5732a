/*
 * A choice box for lead configurations that reacts to the chosen interpretation algorithm. Setting
 * interpretationAlgorithmProperty to CCAA or an athlete algorithm locks the box and selects the
 * lead configuration that algorithm needs; any other algorithm unlocks it. The box is disabled
 * while locked or while acquisitionInProgressProperty is true, and entries are shown by their
 * translated names.
 */
package ch.schiller.recording;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

/**
 * Specialization of {@link ChoiceBox} which allows to choose the lead configuration.
 */
public final class LeadConfigSelector extends ChoiceBox<ELeadConfiguration> {
    /**
     * Written only by algorithmChanged; exposed read-only so callers can observe the lock without
     * changing it.
     */
    private final BooleanProperty selectionLockedProperty = new SimpleBooleanProperty();
    private final BooleanProperty acquisitionInProgresssProperty = new SimpleBooleanProperty();
    private final ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithm = new SimpleObjectProperty<>();

    public LeadConfigSelector() {
        setId("LeadConfigSelector");
        interpretationAlgorithm.addListener((observable, oldValue, newValue) -> algorithmChanged(newValue));
        getStyleClass().add("lead-config-selector");
        setConverter(new LeadConfigConverter());
        // Because disable is bound to both flags, neither a lock nor a running acquisition can be
        // overridden by setting disable directly, which throws on a bound property.
        disableProperty().bind(selectionLockedProperty.or(acquisitionInProgresssProperty));
    }

    public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
        return interpretationAlgorithm;
    }

    public ReadOnlyBooleanProperty selectionLockedProperty() {
        return selectionLockedProperty;
    }

    public BooleanProperty acquisitionInProgressProperty() {
        return acquisitionInProgresssProperty;
    }

    private void algorithmChanged(EInterpretationAlgorithm newAlgorithm) {
        // Runs only on changes of the property, so the box stays unlocked until an algorithm is
        // set.
        switch (newAlgorithm) {
            case CCAA:
                // lock the lead configuration to "12 leads with r C4"
                lockToLeadConfiguration(ELeadConfiguration.Standard12_with_C4r);
                break;
            case Athlete:
            case Athlete2017:
                // lock the lead configuration to standard 12 leads
                lockToLeadConfiguration(ELeadConfiguration.Standard12);
                break;
            default:
                // unlock the selection
                selectionLockedProperty.set(false);
                break;
        }
    }

    private void lockToLeadConfiguration(ELeadConfiguration leadConfig) {
        selectionLockedProperty.set(true);

        // The required configuration must already be among the items; otherwise an
        // IllegalStateException is thrown, with the lock already set.
        if (!getItems().contains(leadConfig)) {
            throw new IllegalStateException(String.format("Lead configuration %s not available", leadConfig));
        }

        getSelectionModel().select(leadConfig);
    }

    /**
     * {@link StringConverter} for the {@link LeadConfigSelector}, used for converting the {@link
     * ELeadConfiguration} displayed in the {@link ChoiceBox}.
     */
    private static final class LeadConfigConverter extends StringConverter<ELeadConfiguration> {
        @Override
        public String toString(ELeadConfiguration leadConfig) {
            if (leadConfig == null) {
                return null;
            }
            return EnumTranslator.translate(leadConfig);
        }

        @Override
        public ELeadConfiguration fromString(String string) {
            // Only display conversion is supported; parsing text back always throws.
            throw new UnsupportedOperationException();
        }
    }
}

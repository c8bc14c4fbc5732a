package ch.schiller.stubs.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import ch.schiller.license.model.EOption;

import org.junit.jupiter.api.Test;

class RefusingLicenseServiceTest {

    @Test
    void everyOptionIsRefused() {
        RefusingLicenseService licence = new RefusingLicenseService();
        for (EOption option : EOption.values()) {
            assertFalse(licence.hasOption(option));
            assertFalse(licence.optionProperty(option).get());
        }
    }
}

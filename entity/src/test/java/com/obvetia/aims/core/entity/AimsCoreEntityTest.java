/*
 * Checks that toStates accepts names in any case and rejects the whole list when a name is
 * unknown.
 */
package com.obvetia.aims.core.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class AimsCoreEntityTest {

    @Test
    void toStatesGivesTheNamedConstantsAndRefusesUnknownNames() {
        assertEquals(List.of(EndDevice.EndDeviceState.SUCCESS, EndDevice.EndDeviceState.TIMEOUT),
                AimsCoreEntity.State.toStates(List.of("SUCCESS", "timeout"), EndDevice.EndDeviceState.class));
        // "CONNECTED" is valid, but "ASLEEP" is not, so the call throws.
        assertThrows(IllegalArgumentException.class,
                () -> AimsCoreEntity.State.toStates(List.of("CONNECTED", "ASLEEP"), AccessPoint.AccessPointState.class));
    }
}

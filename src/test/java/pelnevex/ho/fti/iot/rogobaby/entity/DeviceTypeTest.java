/*
 * Checks that DeviceType.getDeviceType maps code 12 to ROGOBABY and falls back to UNKNOWN for an
 * unmapped code such as 99.
 */
package pelnevex.ho.fti.iot.rogobaby.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceTypeTest {

    @Test
    public void codeGivesItsTypeAndAnUnknownCodeGivesUnknown() {
        assertEquals(DeviceType.ROGOBABY, DeviceType.getDeviceType(12));
        assertEquals(DeviceType.UNKNOWN, DeviceType.getDeviceType(99));
    }
}

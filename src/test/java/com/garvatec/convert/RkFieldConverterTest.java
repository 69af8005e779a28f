package com.garvatec.convert;

import com.garvatec.ble.toolbox.protocol.model.VehicleStatus;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RkFieldConverterTest {

    @Test
    public void vehicleStatusBitFieldsRoundTrip() throws Exception {
        // voltage 0x01F4, status word 0x8306: carStatus 2, left turn, horn, brake, fault.
        byte[] packet = {0x01, (byte) 0xF4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte) 0x83, 0x06, 0x50, 0x20};

        VehicleStatus status = RkFieldConverter.bytes2entity(new VehicleStatus(), packet);

        assertEquals(500, status.getVoltage());
        assertEquals(2, status.getCarStatus());
        assertEquals(1, status.getLeftTurnIndicator());
        assertEquals(0, status.getRightTurnIndicator());
        assertEquals(0, status.getHeadlightNearLight());
        assertEquals(1, status.getHorn());
        assertEquals(1, status.getBrakeIndication());
        assertEquals(0, status.getPstatus());
        assertEquals(1, status.getFaultIndication());
        assertEquals(0x50, status.getPercentageOfCharge());
        assertArrayEquals(packet, RkFieldConverter.entity2bytes(status));
    }
}

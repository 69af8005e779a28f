package com.garvatec.ble.toolbox.protocol;

import android.app.Application;
import android.os.Looper;

import com.garvatec.ble.BleAddressBuilder;
import com.garvatec.ble.HttpStack;
import com.garvatec.ble.NetworkResponse;
import com.garvatec.ble.RequestQueue;
import com.garvatec.ble.toolbox.protocol.model.RemoteControlResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Rk4103ApiServiceImplTest {

    @Test
    public void powerOnSendsKeyCodeAndDeliversTheDevicesSuccess() throws Exception {
        AtomicReference<String> target = new AtomicReference<>();
        AtomicReference<byte[]> written = new AtomicReference<>();
        // The bike: takes the key function write and answers result 0 on SPIRIT_KEYFUNC.
        HttpStack bike = request -> {
            target.set(request.getTarget());
            written.set(request.getWriteValue());
            return new NetworkResponse(new byte[]{0x00}, 20);
        };
        RequestQueue queue = new RequestQueue(bike, 1);
        queue.start();
        Rk4103ApiServiceImpl apiService = new Rk4103ApiServiceImpl(queue);

        AtomicReference<RemoteControlResult> result = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        apiService.powerOn("C4:7F:51:0A:1B:2C").subscribe(result::set, error::set);

        for (int i = 0; i < 500 && result.get() == null && error.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        queue.stop();

        assertNull(error.get());
        assertTrue(result.get().isSuccess());
        assertEquals("C4:7F:51:0A:1B:2C", BleAddressBuilder.getMacAddress(target.get()));
        assertEquals(CGGattAttributes.SPIRIT_KEYFUNC, BleAddressBuilder.getUUID(target.get()));
        assertArrayEquals(new byte[]{0x04}, written.get());
    }
}

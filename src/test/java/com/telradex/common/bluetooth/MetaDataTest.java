/*
 * Checks that DeviceData, fed raw serial replies, stores the reported versions with the metadata
 * service, and that MetaDataManager reads them back or reports a failed request. Each test opens a
 * DeviceMetaDataServer with try-with-resources, and its devices map shows what was stored for each
 * serial. Callbacks land in the received queue, where a null array becomes an empty Optional, so a
 * poll can tell a null answer from no answer at all.
 */
package com.telradex.common.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.telradex.common.HostApp;
import com.telradex.common.ManagerBase;
import com.telradex.common.model.MetaDataField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standins.DeviceMetaDataServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MetaDataTest {

    /** What getMetadata hands its callback (empty for a null array). */
    private final BlockingQueue<Optional<MetaDataField[]>> received = new LinkedBlockingQueue<>();

    @Test
    public void versionsTheDeviceReportsAreStoredAndReadBack() throws Exception {
        try (DeviceMetaDataServer server = new DeviceMetaDataServer()) {
            DeviceData rx = new DeviceData();
            // The :GI reply supplies the serial TX4711, under which the server files the versions
            // 112 and 7 from the :VR reply, as the assertion below shows.
            rx.handleRX(":GI,TX4711\r".getBytes(StandardCharsets.ISO_8859_1));
            rx.handleRX(":VR,112,7\r".getBytes(StandardCharsets.ISO_8859_1));
            // Polls up to 200 times at 50 ms, about 10 seconds, until both keys have arrived,
            // because handleRX does not wait for the upload to finish.
            for (int i = 0; i < 200 && server.devices.getOrDefault("TX4711", Map.of()).size() < 2; i++) Thread.sleep(50);
            assertEquals(Map.of("SW_VERSION", "112", "AB_VERSION", "7"), server.devices.get("TX4711"));

            MetaDataManager.instance.getMetadata("TX4711", f -> received.add(Optional.ofNullable(f)));
            // poll gives null after the timeout, so get() then throws NullPointerException; a null
            // array from the callback would instead throw NoSuchElementException.
            MetaDataField[] fields = received.poll(10, TimeUnit.SECONDS).get();
            assertEquals(2, fields.length);
            assertEquals("SW_VERSION", fields[0].key);
            assertEquals("112", fields[0].value);
            assertEquals("AB_VERSION", fields[1].key);
            assertEquals("7", fields[1].value);
        }
    }

    @Test
    public void anErrorAnswerReachesTheCallbackAsNoFields() throws Exception {
        try (DeviceMetaDataServer server = new DeviceMetaDataServer()) {
            // a path the service does not serve: it answers 404
            System.setProperty("common.metadata.url", System.getProperty("common.metadata.url").replace("/DeviceMetaData.php", "/gone.php"));
            // Cleared first, so the non-null check at the end proves this request set it.
            ManagerBase.lastException = null;
            MetaDataManager.instance.getMetadata("TX4711", f -> received.add(Optional.ofNullable(f)));
            Optional<MetaDataField[]> fields = received.poll(10, TimeUnit.SECONDS);
            // A null here means the 10-second poll timed out and the callback never ran; an empty
            // Optional means it ran and was handed null.
            assertNotNull("the callback was not called", fields);
            assertEquals(Optional.empty(), fields);
            assertNotNull(ManagerBase.lastException);
        }
    }
}

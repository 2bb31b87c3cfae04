/*
 * Drives the app's Bluetooth side through the page's API bridge: scanning, pairing and connecting,
 * the command format written to the socket, and a link that drops. Each test starts the activity
 * through AppHarness, switches the shadowed adapter on, and checks two things: the page calls the
 * app makes (notify, BTitem, BLEConnect and the per-command reply functions) and the bytes it
 * writes to the socket's output. Device replies are pushed into the socket's input stream, where
 * the app's reader picks them up. For that reason most steps end in settle(), which gives the
 * reader and the main looper time to finish before the assertions run.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothTest extends AppHarness {
    /**
     * A well-formed six-octet address used by connect();
     * connectPairsFirstThenConnectsAndDisconnects contrasts it with a five-octet one that is
     * rejected.
     */
    static final String MAC = "00:11:22:AA:BB:CC";

    /**
     * The adapter held by the app's BLEManager, so shadow changes reach the same object the app
     * checks; valid only after start() has built the activity.
     */
    BluetoothAdapter adapter() {
        return activity.bleManager.bluetooth;
    }

    void startWithBluetoothOn() {
        start();
        shadowOf(adapter()).setEnabled(true);
    }

    /** Connects to a device that is already paired, as the page's deviceConnect does. */
    void connect() {
        // Marking the device bonded beforehand lets deviceConnect connect at once instead of
        // waiting for a bond-state broadcast.
        shadowOf(adapter().getRemoteDevice(MAC)).setBondState(BluetoothDevice.BOND_BONDED);
        api.deviceConnect(MAC);
        settle();
    }

    /** What the app has written to the device so far. */
    String written() throws Exception {
        // The shadow socket's output is a pipe, and reading exactly available() bytes consumes
        // them, so each call returns only what was written since the previous call; consecutive
        // assertions therefore see only the new commands.
        InputStream sink = shadowOf(activity.bleManager.clientSocket).getOutputStreamSink();
        return new String(sink.readNBytes(sink.available()), StandardCharsets.UTF_8);
    }

    /**
     * arrive() only hands the bytes to the reader; settle() then runs what it posted, so the page
     * calls are recorded before the caller asserts.
     */
    void reply(String text) throws Exception {
        arrive(text);
        settle();
    }

    /** The device sends text; returns once the reader has taken it, before the page's thread runs. */
    void arrive(String text) throws Exception {
        // Bytes written to the feeder come out of the socket's input stream that the app's reader
        // consumes; the loop below waits until the reader has drained them all.
        shadowOf(activity.bleManager.clientSocket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        while (activity.bleManager.clientSocket.getInputStream().available() > 0) Thread.sleep(10);
        // A fixed pause after the pipe empties; the main looper is not idled here, so page calls
        // posted to it wait for a later settle().
        Thread.sleep(50);
    }

    /** A device that is out of range: connecting fails. */
    @Implements(BluetoothSocket.class)
    public static class OutOfRange extends ShadowBluetoothSocket {
        /**
         * Every connect attempt throws the IOException a socket gives when the device does not
         * answer, so the test using this shadow expects the unavailable-device notice and no
         * BLEConnect.
         */
        @Implementation
        protected void connect() throws IOException {
            throw new IOException("read failed, socket might closed or timeout");
        }
    }

    @Test
    public void scanShowsOnlyJdyAndHcModulesAndStopsAfterTenSeconds() {
        start();
        shadowOf(adapter()).setEnabled(false);
        api.deviceScan();
        settle();
        assertEquals("javascript:notify('info','Ошибка подключения','Включите Bluetooth')", last("notify"));

        shadowOf(adapter()).setEnabled(true);
        api.deviceScan();
        assertTrue(adapter().isDiscovering());
        // Four devices: two module names the app keeps, one other name and one with no name at
        // all; the unnamed one must be skipped like the other non-module.
        String[][] found = {{"JDY-31", "00:00:00:00:00:01"}, {"HC-05", "00:00:00:00:00:02"}, {"Наушники", "00:00:00:00:00:03"}, {null, "00:00:00:00:00:04"}};
        for (String[] device : found) {
            BluetoothDevice d = ShadowBluetoothDevice.newInstance(device[1]);
            shadowOf(d).setName(device[0]);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        settle();
        // Only the two module addresses reach BTitem, in broadcast order.
        assertEquals("[javascript:BTitem('00:00:00:00:00:01'), javascript:BTitem('00:00:00:00:00:02')]", calls("BTitem").toString());
        assertNull(last("progress"));
        // idleFor moves the main looper's clock ten seconds forward, running the delayed stop that
        // ends discovery and sends progress(0).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("javascript:progress(0)", last("progress"));
        assertFalse(adapter().isDiscovering());
    }

    @Test
    public void connectPairsFirstThenConnectsAndDisconnects() {
        startWithBluetoothOn();
        // A five-octet address is refused with a notice before any connection is tried.
        api.deviceConnect("00:11:22:AA:BB");
        settle();
        assertEquals("javascript:notify('info','Ошибка подключения','MAC адрес неверный')", last("notify"));

        BluetoothDevice device = adapter().getRemoteDevice(MAC);
        api.deviceConnect(MAC);
        settle();
        // The device is not bonded yet, so deviceConnect cannot connect and no BLEConnect appears
        // until the bond broadcast below.
        assertNull(last("BLEConnect"));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        settle();
        assertEquals("javascript:BLEConnect('" + MAC + "')", last("BLEConnect"));
        assertTrue(activity.bleManager.clientSocket.isConnected());
        // The connected address lands in the shared static MainActivity.macAddress, which
        // NFCManager.writeMac and the hive list read.
        assertEquals(MAC, MainActivity.macAddress);

        // Kept in a local so the old socket can still be checked after disconnecting.
        BluetoothSocket socket = activity.bleManager.clientSocket;
        api.deviceDisconnect();
        settle();
        assertFalse(socket.isConnected());
        // Disconnecting resets the shared address to empty, which NFCManager.writeMac takes to
        // mean that no device is connected.
        assertEquals("", MainActivity.macAddress);
        assertEquals("javascript:notify('warning','Соединение прервано','Отключено от Bluetooth-устройства')", last("notify"));
    }

    @Test
    public void commandsAreWrittenAndTheNextLineGoesToTheirFunction() throws Exception {
        startWithBluetoothOn();
        api.getBoard();
        settle();
        assertEquals("javascript:notify('warning','Требуется подключение','Подключите устройство')", last("notify"));

        connect();
        api.getBoard();
        // A command goes out as its name, the ASCII unit separator (0x1F), its argument and the
        // record separator (0x1E); getBoard sends 0 as its argument.
        assertEquals("getBoard\u001F0\u001E", written());
        reply("v1.2;");
        // A chunk without a line ending is held, and the text up to the CRLF in the next chunk is
        // joined to it, giving one call getBoard('v1.2;ok').
        assertNull(last("getBoard"));
        reply("ok\r\n");
        assertEquals("javascript:getBoard('v1.2;ok')", last("getBoard"));

        api.getTermo();
        assertEquals("getTermo\u001F0\u001E", written());
        reply("21.5\r\n");
        assertEquals("javascript:getTermo('21.5')", last("getTermo"));
        // An empty line, two lines and the start of a third in one read.
        reply("\r\n22.0\r\n22.5\r\n23");
        // Completes the held "23" as 23.0; the empty line before 22.0 caused no call, since only
        // four getTermo calls exist in all.
        reply(".0\r\n");
        assertEquals("[javascript:getTermo('21.5'), javascript:getTermo('22.0'), javascript:getTermo('22.5'), javascript:getTermo('23.0')]",
                calls("getTermo").toString());
        // Two reads that wait together for the page's thread keep their own bytes.
        arrive("24.");
        // Both chunks are taken before the looper runs, and the single getTermo('24.5') shows the
        // second read did not overwrite the first's bytes.
        arrive("5\r\n");
        settle();
        assertEquals("javascript:getTermo('24.5')", last("getTermo"));

        api.sendFunc("setTime", "12:00");
        api.sendFunc("getWeight", "");
        // Commands sent back to back stay in order, and an empty argument still keeps both
        // separators.
        assertEquals("setTime\u001F12:00\u001EgetWeight\u001F\u001E", written());
        reply("35.2\r\n");
        assertEquals("javascript:getWeight('35.2')", last("getWeight"));
        // The reply line goes to getWeight, the command sent last, and setTime gets no call.
        assertNull(last("setTime"));
    }

    @Test
    public void aLogEntryIsSentToTheDeviceAndItsReplyGoesToTech() throws Exception {
        startWithBluetoothOn();
        connect();
        // The entry needs an existing hive; saveLog for an unknown id produces no saveLogSuccess
        // (HiveTest).
        String id = newHive();
        api.saveLog("{\"id\":\"" + id + "\",\"text\":\"подкормка\"}");
        // Only the entry's text is sent as the argument, not its id or the JSON.
        assertEquals("saveLog\u001Fподкормка\u001E", written());
        reply("saved\r\n");
        // The device's reply to saveLog goes to tech rather than to a function named saveLog,
        // while saveLogSuccess still reports the stored entry.
        assertEquals("javascript:tech('saved')", last("tech"));
        assertTrue(last("saveLogSuccess").contains("\"text\":\"подкормка\""));
    }

    @Test
    @Config(shadows = OutOfRange.class)
    public void aDeviceOutOfRangeIsReported() {
        startWithBluetoothOn();
        connect();
        assertNull(last("BLEConnect"));
        assertEquals("javascript:notify('info','Ошибка подключения','Устройство недоступно')", last("notify"));
    }

    @Test
    public void aLostConnectionIsReportedAndReconnected() throws Exception {
        startWithBluetoothOn();
        connect();
        // The piped streams never fail on their own: the reader is broken off as a dropped link would.
        ((Thread) BLEManager.class.getField("mConnectedThread").get(activity.bleManager)).interrupt();
        settle();
        assertEquals("javascript:notify('warning','Потеря соединения','Переподключаюсь...')", last("notify"));
        // The first BLEConnect came from connect(); await polls for up to ten seconds until the
        // reconnect adds the second.
        await("BLEConnect", 2);
        assertEquals(2, calls("BLEConnect").size());
    }
}

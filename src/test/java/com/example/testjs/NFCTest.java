/*
 * Checks card reading and writing from end to end. A tap reaches the activity as an
 * ACTION_NDEF_DISCOVERED intent carrying a mock Tag, and the app's answer is read back from the
 * recorded page calls. Two shadows replace the card: CardConnection tracks connect and close on
 * BasicTagTechnology, the class Ndef extends, and Card stores the last message written into the
 * static written. NFC is switched on in the package manager and the default adapter before
 * start(), so the activity starts with NFC present and enabled.
 */
package com.example.testjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = {NFCTest.CardConnection.class, NFCTest.Card.class})
public class NFCTest extends AppHarness {
    // Static so the shadow that the app's write reaches and the test can share it; it holds the
    // last write and is not cleared between tests.
    static NdefMessage written;

    /** The card's side of the connection that the app opens to write. */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class CardConnection {
        /**
         * One flag per shadow instance, so closeConnection after a write sees true and calls
         * close.
         */
        boolean connected;

        @Implementation
        protected void connect() { connected = true; }

        @Implementation
        protected boolean isConnected() { return connected; }

        @Implementation
        protected void close() { connected = false; }
    }

    /** The card's NDEF memory: holds what the app writes. */
    @Implements(Ndef.class)
    public static class Card extends CardConnection {
        /**
         * Card extends CardConnection so one shadow answers both the connection calls and the
         * write on the same Ndef object.
         */
        @Implementation
        protected void writeNdefMessage(NdefMessage message) { written = message; }
    }

    void startWithNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        start();
    }

    void tap(String mac) {
        // These extras are what Ndef.get needs to build an Ndef for the mock tag: the cached
        // message (left out when mac is null, giving a card with no record), its size, its mode
        // and its type.
        Bundle extras = new Bundle();
        if (mac != null) extras.putParcelable(Ndef.EXTRA_NDEF_MSG,
                new NdefMessage(NdefRecord.createMime(NFCManager.MIME_TYPE, mac.getBytes(StandardCharsets.US_ASCII))));
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{extras}, 1L);
        // newIntent delivers the tap to the running activity rather than starting a new one.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        settle();
    }

    @Test
    public void aTappedCardShowsItsHiveOrSaysThereIsNone() {
        startWithNfc();
        String id = newHive();
        // The first octet 06 has bit 0x02 set (0x06 & 0x02 = 2), so fakeMacAddress treats this
        // address as a made-up card address.
        api.saveData("{\"id\":\"" + id + "\",\"name\":\"Липовый\",\"mac\":\"06:11:22:33:44:55\",\"breed\":\"\",\"year\":2024,"
                + "\"type\":12,\"frames\":10,\"cb\":3,\"ob\":2,\"dry\":1,\"wax\":1,\"honey\":2,\"agressiv\":0}");
        tap("06:11:22:33:44:55");
        // A made-up address that matches a hive opens that hive through getLog.
        assertTrue(last("getLog").contains("\"command\":\"hiveInfo\""));
        assertTrue(last("getLog").contains("\"name\":\"Липовый\""));

        tap("06:99:99:99:99:99");
        assertEquals("javascript:notify('error','Ошибка подключения','Нет улья с этой меткой')", last("notify"));
        tap(null);
        // A card with no record gets the activity's generic card error on the page.
        assertEquals("javascript:notify('error','Ошибка карты','Попробуйте еще раз')", last("notify"));

        // A device's own (factory) MAC connects the hive's device.
        shadowOf(activity.bleManager.bluetooth).setEnabled(true);
        // The first octet 00 lacks bit 0x02, so this factory address is connected as a device,
        // once it is bonded and Bluetooth is on, rather than looked up as a hive.
        shadowOf(activity.bleManager.bluetooth.getRemoteDevice("00:11:22:AA:BB:CC")).setBondState(BluetoothDevice.BOND_BONDED);
        tap("00:11:22:AA:BB:CC");
        assertEquals("javascript:BLEConnect('00:11:22:AA:BB:CC')", last("BLEConnect"));
    }

    @Test
    public void setCardWritesAMadeUpMacToTheNextCard() {
        startWithNfc();
        // With no device connected, setCard arms a write, and the next card tapped receives a
        // made-up address whatever it held before.
        api.setCard("");
        tap(null);
        String mac = new String(written.getRecords()[0].getPayload(), StandardCharsets.US_ASCII);
        assertEquals(NFCManager.MIME_TYPE, written.getRecords()[0].toMimeType());
        // Six pairs of upper-case hex, matching the %02X format used by makeMacAddress.
        assertTrue(mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(NFCManager.fakeMacAddress(mac));
        assertEquals("javascript:window.setCard('" + mac + "')", last("window.setCard"));
        assertEquals("javascript:notify('success','Карта активирована','MAC‑адрес записан успешно!')", last("notify"));
        // NfcWrite is cleared after a write, so the next tap reads again.
        assertTrue(!MainActivity.NfcWrite);

        MainActivity.macAddress = "00:11:22:33:44:55";
        assertTrue(!NFCManager.fakeMacAddress(MainActivity.macAddress));
        // With a factory address already connected, setCard answers at once with setMac and that
        // address, with no tap needed.
        api.setCard("");
        settle();
        assertEquals("javascript:setMac('00:11:22:33:44:55')", last("setMac"));
    }
}

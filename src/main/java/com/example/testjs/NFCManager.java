package com.example.testjs;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Reads and writes a hive's MAC on an NFC card as one NDEF MIME record. Writing is armed by
 * writeMac() and done on the next card that is tapped; otherwise a tapped card is read.
 */
public class NFCManager {
    /**
     * The record type the cards carry; the manifest's NDEF_DISCOVERED filter names it too.
     */
    public static final String MIME_TYPE = "application/com.example.testjs";
    private final NfcAdapter nfcAdapter;
    private NFCListener listener;
    private Ndef ndef;
    private String macToWrite;

    public interface NFCListener {
        void onMacRead(String mac);

        void onMacWriteSuccess(String macAddress);

        void onError(String errorMessage);
    }

    public NFCManager(Activity activity) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
    }

    public boolean isNFCAvailable() {
        return nfcAdapter != null;
    }

    public boolean isNFCEnabled() {
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    public void setListener(NFCListener listener) {
        this.listener = listener;
    }

    /**
     * Arms writing for the next card: the connected device's MAC, or a made-up one when no device
     * is connected.
     */
    public void writeMac() {
        macToWrite = MainActivity.macAddress.isEmpty() ? makeMacAddress() : MainActivity.macAddress;
        MainActivity.NfcWrite = true;
    }

    /**
     * A made-up MAC is locally administered (bit 0x02 of the first octet), which a module's factory
     * address never is.
     */
    public static boolean fakeMacAddress(String mac) {
        return (Integer.parseInt(mac.substring(0, 2), 16) & 0x02) != 0;
    }

    private static String makeMacAddress() {
        byte[] bytes = new byte[6];
        new SecureRandom().nextBytes(bytes);
        bytes[0] = (byte) ((bytes[0] & 0xFC) | 0x02);
        StringBuilder mac = new StringBuilder();
        for (byte b : bytes) {
            if (mac.length() > 0) mac.append(':');
            mac.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return mac.toString();
    }

    public void processTag(Tag tag) {
        ndef = Ndef.get(tag);
        if (ndef == null) {
            listener.onError("Карта не поддерживает NDEF");
            return;
        }
        try {
            if (MainActivity.NfcWrite) {
                ndef.connect();
                NdefRecord record = NdefRecord.createMime(MIME_TYPE, macToWrite.getBytes(StandardCharsets.US_ASCII));
                ndef.writeNdefMessage(new NdefMessage(record));
                listener.onMacWriteSuccess(macToWrite);
                return;
            }
            NdefMessage message = ndef.getCachedNdefMessage();
            if (message != null) {
                for (NdefRecord record : message.getRecords()) {
                    if (MIME_TYPE.equals(record.toMimeType())) {
                        listener.onMacRead(new String(record.getPayload(), StandardCharsets.US_ASCII));
                        return;
                    }
                }
            }
            listener.onError("На карте нет MAC-адреса");
        } catch (Exception e) {
            Log.e("NFCManager", "processTag: " + e.getMessage());
            listener.onError(String.valueOf(e.getMessage()));
        } finally {
            closeConnection();
        }
    }

    public void closeConnection() {
        try {
            if (ndef != null && ndef.isConnected()) {
                ndef.close();
            }
        } catch (Exception e) {
            Log.e("NFCManager", "closeConnection: " + e.getMessage());
        }
    }
}

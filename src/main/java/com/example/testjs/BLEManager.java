/*
 * Manages a classic Bluetooth RFCOMM link for a WebView page: it scans for nearby devices and
 * reports matching ones to JavaScript, pairs if needed, connects, sends request strings and passes
 * received bytes to MainActivity.handler. Connect, disconnect, bonding-triggered connects and
 * reconnects all run on one single-thread executor, so they happen one at a time in the order
 * queued. The target address lives in the shared static MainActivity.macAddress. connect sets it,
 * disconnect clears it, and the bonding receiver and auto-reconnect read it. Results and errors
 * reach the page through MainActivity's JSNotify and JSFunc, or through javascript: URLs on the
 * WebView.
 */
package com.example.testjs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BLEManager {
    public BluetoothAdapter bluetooth;
    public BluetoothSocket clientSocket;
    /**
     * Set after a successful connect and cleared by disconnect and cleanup; writeLog and writeBT
     * send only while it is non-null.
     */
    public ConnectedThread mConnectedThread;
    private final WebView webView;
    private final Context context;

    private BroadcastReceiver discoveryReceiver;
    /**
     * True from the start of each connect task until that connect succeeds. While it is true,
     * notifyConnectionError neither warns nor reconnects. For example, when connect closes the
     * previous socket, the old reader thread fails quietly.
     */
    private boolean skipAutoReconnect = false;

    /**
     * One worker thread, so a disconnect queued after a connect waits until that connect finishes,
     * including its blocking socket connect.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BLEManager(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;
        this.bluetooth = BluetoothAdapter.getDefaultAdapter();

        if (bluetooth == null) {
            // The constructor still completes without an adapter; startScan and connect check for
            // null again before using it.
            MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Bluetooth не поддерживается");
        }

        // Only builds the scan receiver; startScan registers it and stopScan unregisters it.
        setupDiscoveryReceiver();
    }

    /**
     * Called by connect each time it starts bonding with an unpaired device. The receiver stays
     * registered until a later connect succeeds or cleanup runs.
     */
    public void registerBondStateReceiver() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondStateReceiver, filter);
    }


    public void unregisterBondStateReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here. Because of that, connect and cleanup can call this whether or
            // not bonding was started.
            context.unregisterReceiver(bondStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }



    // Подключается к устройству, как только завершится сопряжение с ним
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A null or empty target address, as left by disconnect, means bonding events are
                // ignored.
                if (device == null || MainActivity.macAddress == null || MainActivity.macAddress.isEmpty()) {
                    return;
                }
                // The address match ignores case, so a target given in lower case still matches
                // the address Android reports.
                if (device.getAddress().equalsIgnoreCase(MainActivity.macAddress)) {
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        // The broadcast arrives on the main thread, so the work moves to the
                        // executor. connect then queues its own task, so the real attempt runs as
                        // a second executor task.
                        executor.execute(() -> {
                            connect(MainActivity.macAddress); // Повторное подключение
                        });
                    }
                }
            }
        }
    };

    // 🔧 МЕТОД: Слушатель найденных устройств
    private void setupDiscoveryReceiver() {
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        String address = device.getAddress();
                        String name = device.getName() != null ? device.getName() : "(no name)";
                        // A missing name becomes "(no name)", which contains neither marker, so
                        // unnamed devices are never offered to the page.
                        if (name.contains("JDY") || name.contains("HC")) {
                            // Each match calls the page's BTitem with the address as a quoted
                            // string; a device found more than once is reported each time.
                            webView.loadUrl("javascript:BTitem('" + address + "')");
                        }
                    }
                }
            }
        };
    }

    /**
     * Teardown order: stop scanning, queue a disconnect, then shut the executor down. Shutdown
     * still lets the queued disconnect run but refuses any later connect, disconnect or reconnect
     * task.
     */
    public void cleanup() {
        // Отменяем сканирование
        stopScan();

        // Отключаемся от устройства
        disconnect();

        // Завершаем поток выполнения задач (после постановки disconnect в очередь)
        executor.shutdown();

        // Отписываемся от событий сопряжения
        unregisterBondStateReceiver();

        // Закрываем BluetoothSocket (если он не закрыт)
        if (clientSocket != null) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                Log.e("BLEManager", "cleanup: " + e.getMessage());
            }
            clientSocket = null;
        }

        // Сбрасываем поток ConnectedThread
        mConnectedThread = null;
    }

    // Закрывает текущее подключение
    public void disconnect() {
        // Runs on the executor after any connect already queued, so it closes the link that
        // connect opened rather than running alongside it.
        executor.execute(() -> {
            if (mConnectedThread != null) {
                // cancel clears isRunning before closing the socket, so the reader thread exits
                // without warning or reconnecting.
                mConnectedThread.cancel();
                mConnectedThread = null;
            }
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    Log.e("BLEManager", "disconnect: " + e.getMessage());
                }
                clientSocket = null;
            }
            // Clearing the target makes autoReconnectIfNeeded and the bond receiver do nothing
            // until connect stores a new address.
            MainActivity.macAddress = "";
        });
    }

    // 🔧 МЕТОД: Отправка лога на устройство
    public void writeLog(String requestData) {
        // Unlike writeBT, this sends nothing and shows no warning when not connected; the log is
        // wrapped as a saveLog request.
        if (mConnectedThread != null) {
            String data = requestBuilder("saveLog", requestData);
            mConnectedThread.write(data);
        }
    }

    // 🔧 МЕТОД: Отправка строки на устройство
    public void writeBT(String request) {
        // Sends the string exactly as given, without requestBuilder framing.
        if (mConnectedThread != null) {
            mConnectedThread.write(request);
        } else {
            MainActivity.getInstance().JSNotify("warning", "Требуется подключение", "Подключите устройство");
        }
    }

    private boolean isValidMacAddress(String mac) {
        // Accepts six pairs of hex digits in either case, joined by ':' or '-', and anchored at
        // both ends; null returns false without throwing.
        return mac != null && mac.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$");
    }

    // 🔧 МЕТОД: Формирование строки по протоколу
    public String requestBuilder(String command, String request) {
        char fieldSeparator = 0x1F; // Разделитель полей
        char recordSeparator = 0x1E; // Разделитель записей
        return command + fieldSeparator + request + recordSeparator;
    }

    // 🔧 МЕТОД: Подключение к устройству
    public void connect(String mac) {
        executor.execute(() -> {
            skipAutoReconnect = true;

            if (bluetooth == null) {
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Bluetooth не поддерживается");
                return;
            }
            if (!bluetooth.isEnabled()) {
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Включите Bluetooth");
                return;
            }

            if (!isValidMacAddress(mac)) {
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "MAC адрес неверный");
                return;
            }

            try {
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                BluetoothDevice device = bluetooth.getRemoteDevice(mac);

                // Stored before bonding so that the bond receiver, which compares against this
                // address, can match the device once it is paired.
                MainActivity.macAddress = mac;

                // An unpaired device is bonded first and this task ends here. The bond receiver
                // queues connect again at BOND_BONDED, so the socket opens only on that second
                // pass.
                if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                    device.createBond();
                    registerBondStateReceiver();
                    return;
                }

                // An earlier socket is closed before it is replaced; a close failure is only
                // logged and the attempt continues.
                if (clientSocket != null) {
                    try {
                        clientSocket.close();
                    } catch (IOException e) {
                        Log.w("BLEManager", "connect: " + e.getMessage());
                    }
                }

                // A running discovery slows connecting, so it is cancelled first; the scan
                // receiver stays registered until stopScan.
                bluetooth.cancelDiscovery();
                clientSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                // Blocks the executor thread until the link is up or IOException is thrown, which
                // is reported to the page as unreachable.
                clientSocket.connect();

                // Reading starts only after the socket is connected. The page is then told through
                // BLEConnect, the bond receiver is dropped and auto-reconnect is re-enabled.
                mConnectedThread = new ConnectedThread(clientSocket);
                mConnectedThread.start();
                MainActivity.getInstance().JSFunc("BLEConnect", mac);
                unregisterBondStateReceiver();
                skipAutoReconnect = false;
            } catch (IOException e) {
                Log.e("BLEManager", "connect: " + e.getMessage());
                MainActivity.getInstance().JSNotify("info", "Ошибка подключения", "Устройство недоступно");
            } catch (SecurityException e) {
                Log.e("BLEManager", "connect: " + e.getMessage());
            } catch (Exception e) {
                Log.e("BLEManager", "connect: " + e.getMessage());
            }
        });
    }

    private void runOnUiThread(Runnable action) {
        // Posts to the UI thread only when the context is MainActivity; with any other context the
        // action is dropped.
        if (context instanceof MainActivity) {
            ((MainActivity) context).runOnUiThread(action);
        }
    }


    public void startScan() {
        if (bluetooth == null) {
            MainActivity.getInstance().JSNotify("info", "Ошибка", "Bluetooth не поддерживается");
            return;
        }
        if (!bluetooth.isEnabled()) {
            MainActivity.getInstance().JSNotify("info", "Ошибка", "Включите Bluetooth");
            return;
        }

        // Cancelling first restarts discovery from scratch if a scan was already running.
        bluetooth.cancelDiscovery(); // Остановить предыдущее сканирование
        bluetooth.startDiscovery();  // Запустить сканирование

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registers the receiver on every call. Each call also posts its own stopScan ten seconds
        // later, and whichever stopScan fires first ends the scan.
        context.registerReceiver(discoveryReceiver, filter);

        // Таймер на 10 секунд до остановки сканирования
        MainActivity.handler.postDelayed(this::stopScan, 10_000);
    }

    private void stopScan() {
        // Tolerates repeated calls from the timer and from cleanup, because an unregister that
        // fails is ignored. Each call also resets the page's indicator with progress(0).
        if (discoveryReceiver != null) {
            try {
                context.unregisterReceiver(discoveryReceiver);
            } catch (IllegalArgumentException ignored) {}
        }
        if (bluetooth != null) bluetooth.cancelDiscovery();
        webView.loadUrl("javascript:progress(0)");
    }

    // 🔧 ВНУТРЕННИЙ КЛАСС: Поток для приема данных
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        /**
         * volatile because cancel writes it from another thread while run polls it.
         */
        private volatile boolean isRunning = true;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream in = null;
            OutputStream out = null;
            // If either stream cannot be obtained, the error is reported through
            // notifyConnectionError and that stream field stays null.
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
            } catch (IOException e) {
                Log.e("BLEManager", "ConnectedThread: " + e.getMessage());
                notifyConnectionError("Ошибка получения потоков");
            }
            mmInStream = in;
            mmOutStream = out;
        }

        @Override
        public void run() {
            // A read takes at most 1024 bytes, so a longer burst reaches the handler as several
            // messages.
            byte[] buffer = new byte[1024];
            int bytes;

            while (isRunning) {
                try {
                    // Polls available() and sleeps 50 ms between checks, so isRunning is seen
                    // regularly. A read is made only when data is already waiting.
                    if (mmInStream.available() > 0) {
                        bytes = mmInStream.read(buffer);
                        if (bytes > 0) {
                            // arg1 holds the byte count. The handler gets its own copy of those
                            // bytes, because the next read reuses the buffer.
                            MainActivity.handler.obtainMessage(1, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                        }
                    }
                    Thread.sleep(50);
                } catch (IOException | InterruptedException e) {
                    // After cancel, the IOException from the closed socket ends the loop quietly.
                    // Otherwise the failure is treated as a lost link.
                    if (isRunning) {
                        Log.e("BLEManager", "run: " + e.getMessage());
                        notifyConnectionError("Потеря соединения");
                    }
                    break;
                }
            }
        }

        public void write(String input) {
            // Encodes with the platform default charset. Write errors are only logged, so callers
            // get no failure signal.
            byte[] bytes = input.getBytes();
            try {
                mmOutStream.write(bytes);
                Log.d("BLEManager", "write: " + input);
            } catch (IOException e) {
                Log.e("BLEManager", "write: " + e.getMessage());
            }
        }

        private void notifyConnectionError(String message) {
            // Reads skipAutoReconnect on the UI thread. During a connect attempt, both the warning
            // and the reconnect are skipped.
            runOnUiThread(() -> {
                if (!skipAutoReconnect) {
                    MainActivity.getInstance().JSNotify("warning", message, "Переподключаюсь...");
                    autoReconnectIfNeeded();
                }
            });
        }

        private void autoReconnectIfNeeded() {
            // An empty address, as left by disconnect, stops any reconnect.
            if (MainActivity.macAddress == null || MainActivity.macAddress.isEmpty()) {
                return;
            }

            executor.execute(() -> {
                try {
                    // The two-second pause holds the shared executor thread and delays tasks
                    // queued behind it. connect then queues the actual attempt.
                    Thread.sleep(2000);
                    connect(MainActivity.macAddress);
                } catch (InterruptedException e) {
                    Log.e("BLEManager", "autoReconnectIfNeeded: " + e.getMessage());
                }
            });
        }

        public void cancel() {
            // Clearing the flag before closing the socket lets run tell a requested stop from a
            // lost connection.
            isRunning = false;
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e("BLEManager", "cancel: " + e.getMessage());
            }
        }
    }
}

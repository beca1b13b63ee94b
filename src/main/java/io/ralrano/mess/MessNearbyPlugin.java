/*
 * Turns the device into a BLE peer for the JavaScript side, both as a GATT server that advertises
 * one service and as a central that scans for that same service. The server has a readable hello
 * characteristic and a writable message characteristic. Each newly seen address is connected, its
 * MTU raised, its services discovered and its hello read, which fires "peerFound". Outgoing text
 * is framed with a 4-byte length, cut into chunks and queued per peer, and each write completion
 * sends the next chunk. Incoming chunks are reassembled per address and emitted as "message"
 * events. stopAll tears everything down and runs on stop, on start failure and on destroy.
 */
package io.ralrano.mess;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Android 12 and later grant the three runtime Bluetooth permissions under the "ble" alias, while
 * older releases need fine location under "bleLegacy"; hasPerms and start pick the alias by SDK
 * level.
 */
@CapacitorPlugin(
    name = "MessNearby",
    permissions = {
        @Permission(alias = "ble", strings = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
        }),
        @Permission(alias = "bleLegacy", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class MessNearbyPlugin extends Plugin {

    // Stable service/characteristic UUIDs for Mess.
    private static final UUID SERVICE_UUID   = UUID.fromString("6d657373-0000-4d45-5353-4e4541524259");
    // char 1: read-only hello
    private static final UUID CHAR_HELLO     = UUID.fromString("6d657373-0001-4d45-5353-4e4541524259");
    // char 2: write for framed message data
    private static final UUID CHAR_MSG       = UUID.fromString("6d657373-0002-4d45-5353-4e4541524259");

    // Bytes per characteristic write. We request MTU 185.
    private static final int CHUNK = 180;

    // Resolved lazily by getAdapter; while it stays null, each getAdapter call asks the system
    // service again.
    private BluetoothAdapter adapter;
    private BluetoothLeAdvertiser advertiser;
    private BluetoothGattServer gattServer;
    private BluetoothLeScanner scanner;
    // Set only after server, advertising and scan have all started, so a failed start leaves it
    // false.
    private boolean running = false;

    // Served to any central reading the hello characteristic; empty until setHello is called.
    private byte[] helloBytes = new byte[0];

    // Peer tracking
    private final Map<String, BluetoothGatt> gatts = Collections.synchronizedMap(new HashMap<>());
    // deviceAddress -> reassembly buffer
    private final Map<String, ByteArrayOutputStream> rxBuf = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> rxExpected = Collections.synchronizedMap(new HashMap<>());
    // Addresses already connected during this run, so repeated scan results do not open duplicate
    // connections; an entry is removed on disconnect so the peer can be found again.
    private final Map<String, Boolean> known = Collections.synchronizedMap(new HashMap<>());

    private BluetoothAdapter getAdapter() {
        if (adapter == null) {
            BluetoothManager m = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = m != null ? m.getAdapter() : null;
        }
        return adapter;
    }

    private boolean hasPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getPermissionState("ble") == PermissionState.GRANTED;
        }
        return getPermissionState("bleLegacy") == PermissionState.GRANTED;
    }

    @PluginMethod
    public void setHello(PluginCall call) {
        // A missing "hello" becomes an empty string, so readers then get a zero-length value.
        String hello = call.getString("hello", "");
        helloBytes = hello.getBytes(StandardCharsets.UTF_8);
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Checked before permissions so that a disabled or absent adapter is rejected without
        // prompting the user.
        if (getAdapter() == null || !getAdapter().isEnabled()) {
            call.reject("bluetooth_off");
            return;
        }
        if (!hasPerms()) {
            String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
            // The same call is resumed in permsCallback once the user answers.
            requestPermissionForAlias(alias, call, "permsCallback");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void permsCallback(PluginCall call) {
        if (hasPerms()) doStart(call);
        else call.reject("permission_denied");
    }

    private void doStart(PluginCall call) {
        // A second start resolves as running without reopening the server or restarting scan and
        // advertising.
        if (running) {
            call.resolve(new JSObject().put("running", true));
            return;
        }
        try {
            // The server is opened before advertising so that centrals reacting to the connectable
            // advertisement find the service. An exception from any step, such as a missing
            // advertiser or scanner, goes to stopAll, which undoes whatever did start.
            startServer();
            startAdvertise();
            startScan();
            running = true;
            notifyListeners("state", new JSObject().put("running", true));
            call.resolve(new JSObject().put("running", true));
        } catch (Exception e) {
            stopAll();
            call.reject("start_failed");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopAll();
        call.resolve();
    }

    private void stopAll() {
        running = false;
        try { if (advertiser != null) advertiser.stopAdvertising(advCb); } catch (Exception ignored) {}
        try { if (scanner != null) scanner.stopScan(scanCb); } catch (Exception ignored) {}
        // Iterating a synchronizedMap needs a manual lock on the map itself.
        synchronized (gatts) {
            for (BluetoothGatt g : gatts.values()) {
                try { g.close(); } catch (Exception ignored) {}
            }
            gatts.clear();
        }
        known.clear();
        rxBuf.clear();
        rxExpected.clear();
        // The queues and the in-flight flags are guarded by the txQueues lock together, matching
        // send and onCharacteristicWrite.
        synchronized (txQueues) { txQueues.clear(); txInFlight.clear(); }
        srvBuf.clear();
        srvExpected.clear();
        writeWindow.clear();
        // Nulling the server lets the next startServer open a fresh one.
        try { if (gattServer != null) { gattServer.close(); gattServer = null; } } catch (Exception ignored) {}
        notifyListeners("state", new JSObject().put("running", false));
    }

    // ---- Inbound receive hardening -------------------------------
    private static final int MAX_MESSAGE_SIZE = 512 * 1024;          // 512KB max framed message
    // Limits per peer address: a declared body over 512 KiB is rejected, and more than 200 chunk
    // writes within one window drops that peer's partial message.
    private static final int MAX_WRITES_PER_SEC = 200;               // per-peer rate limit

    // Server-side reassembly buffers + rate limit (keyed by device address).
    private final Map<String, ByteArrayOutputStream> srvBuf = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Integer> srvExpected = Collections.synchronizedMap(new HashMap<>());
    // Per peer, element 0 holds the window start in milliseconds and element 1 the writes counted
    // since then.
    private final Map<String, long[]> writeWindow = Collections.synchronizedMap(new HashMap<>());

    /** Returns true if the peer exceeded its write-rate budget in the current one-second window. */
    private boolean rateLimited(String peerId) {
        // Uses a fixed window, not a sliding one: the first write at least 1000 ms after the
        // window start opens a new window with count 1. For example, the 201st write inside the
        // same second brings the count to 201, which exceeds 200, so it and every later write are
        // refused until the window expires.
        long now = System.currentTimeMillis();
        synchronized (writeWindow) {
            long[] w = writeWindow.get(peerId);
            if (w == null || now - w[0] >= 1000) { writeWindow.put(peerId, new long[]{now, 1}); return false; }
            w[1]++;
            return w[1] > MAX_WRITES_PER_SEC;
        }
    }

    // Appends the chunk to the peer's buffer and reads the big-endian length from the first 4
    // bytes once they are present. For example, a first chunk of 180 bytes starting 00 00 01 2C
    // declares 300 bytes, so 304 are needed and a second chunk of 124 bytes completes the message.
    // Any bytes past 4 + len are lost when the buffer is removed.
    private void feed(Map<String, ByteArrayOutputStream> bufs, Map<String, Integer> exps,
                      String peerId, byte[] chunk) {
        // A refused chunk also throws away the partial message, so the remainder of that message
        // cannot complete.
        if (rateLimited(peerId)) { bufs.remove(peerId); exps.remove(peerId); return; }
        try {
            ByteArrayOutputStream buf = bufs.get(peerId);
            if (buf == null) { buf = new ByteArrayOutputStream(); bufs.put(peerId, buf); }
            buf.write(chunk);
            if (!exps.containsKey(peerId)) {
                // The header may be split across chunks, so the code waits until 4 bytes have
                // arrived.
                if (buf.size() < 4) return;
                int len = ByteBuffer.wrap(buf.toByteArray(), 0, 4).getInt();
                // Only the buffer is removed, since no expected length was stored; the next chunk
                // starts a fresh header parse.
                if (len <= 0 || len > MAX_MESSAGE_SIZE) { bufs.remove(peerId); return; }
                exps.put(peerId, len);
            }
            int len = exps.get(peerId);
            if (buf.size() >= 4 + len) {
                byte[] all = buf.toByteArray();
                byte[] payload = Arrays.copyOfRange(all, 4, 4 + len);
                String json = new String(payload, StandardCharsets.UTF_8);
                // State is cleared before notifying, so the next chunk from this peer begins a new
                // frame.
                bufs.remove(peerId); exps.remove(peerId);
                notifyListeners("message", new JSObject().put("peerId", peerId).put("data", json));
            }
        } catch (Exception ignored) {
            bufs.remove(peerId); exps.remove(peerId);
        }
    }

    // ---- GATT server (this device can be connected to) ----

    private final BluetoothGattServerCallback serverCb = new BluetoothGattServerCallback() {
        // Supports long reads through the offset. For example, with a 30-byte hello and offset 22
        // it returns the last 8 bytes, and an offset at or past the end returns an empty value.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic ch) {
            if (CHAR_HELLO.equals(ch.getUuid())) {
                byte[] v = helloBytes;
                byte[] slice = offset >= v.length ? new byte[0] : Arrays.copyOfRange(v, offset, v.length);
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice);
            } else {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, new byte[0]);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic ch, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            // The write is acknowledged as successful before the data is processed, even if the
            // chunk is later dropped by the rate limit or the length check.
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
            }
            if (CHAR_MSG.equals(ch.getUuid()) && value != null) {
                // Inbound framed chunk from a connected central → reassemble.
                String peerId = device.getAddress();
                feed(srvBuf, srvExpected, peerId, value);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Only the server-side reassembly and rate state is cleared here; client-side
            // connections are cleaned up in gattCb.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                srvBuf.remove(device.getAddress());
                srvExpected.remove(device.getAddress());
                writeWindow.remove(device.getAddress());
            }
        }
    };

    // Has no overrides, but the same instance must be passed to stopAdvertising.
    private final AdvertiseCallback advCb = new AdvertiseCallback() {};

    private void startServer() {
        BluetoothManager m = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        gattServer = m.openGattServer(getContext(), serverCb);
        BluetoothGattService svc = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic hello = new BluetoothGattCharacteristic(
            CHAR_HELLO, BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);
        // Accepts writes with and without response; send on the other side uses writes with
        // response.
        BluetoothGattCharacteristic msg = new BluetoothGattCharacteristic(
            CHAR_MSG,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
        svc.addCharacteristic(hello);
        svc.addCharacteristic(msg);
        gattServer.addService(svc);
    }

    private void startAdvertise() {
        advertiser = getAdapter().getBluetoothLeAdvertiser();
        // Throwing makes doStart roll back through stopAll.
        if (advertiser == null) throw new IllegalStateException("no_advertiser");
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(true)
            .build();
        AdvertiseData data = new AdvertiseData.Builder()
            .addServiceUuid(new ParcelUuid(SERVICE_UUID))
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .build();
        advertiser.startAdvertising(settings, data, advCb);
    }

    // ---- Client scan (auto-connect to any peer advertising our service) ----

    private final ScanCallback scanCb = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String addr = device.getAddress();
            // Only the first result per address connects; later results for a known address are
            // ignored.
            if (known.containsKey(addr)) return; // already seen this run
            known.put(addr, true);
            // Uses a direct connection (autoConnect false) over the LE transport; the handle is
            // stored so send and stopAll can reach it.
            BluetoothGatt g = device.connectGatt(getContext(), false, gattCb, BluetoothDevice.TRANSPORT_LE);
            gatts.put(addr, g);
        }
    };

    private void startScan() {
        scanner = getAdapter().getBluetoothLeScanner();
        if (scanner == null) throw new IllegalStateException("no_scanner");
        // The filter limits results to peers advertising SERVICE_UUID.
        ScanFilter filter = new ScanFilter.Builder()
            .setServiceUuid(new ParcelUuid(SERVICE_UUID))
            .build();
        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
            .build();
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(filter);
        scanner.startScan(filters, settings, scanCb);
    }

    // ---- GATT client (we connect to a peer's server) ----

    // Per-peer TX serialization: GATT allows only one in-flight op, so we queue
    // chunks and write the next one on each onCharacteristicWrite.
    private final Map<String, Queue<byte[]>> txQueues = Collections.synchronizedMap(new HashMap<>());
    // True while one write to that peer is outstanding; a missing entry means idle.
    private final Map<String, Boolean> txInFlight = Collections.synchronizedMap(new HashMap<>());

    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String addr = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // An MTU of 185 leaves 182 bytes of attribute payload, enough for the 180-byte
                // CHUNK.
                gatt.requestMtu(185);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Closing releases the handle, and removing the address from known lets a later
                // scan reconnect it.
                try { gatt.close(); } catch (Exception ignored) {}
                gatts.remove(addr);
                known.remove(addr);
                txQueues.remove(addr);
                txInFlight.remove(addr);
                notifyListeners("peerLost", new JSObject().put("peerId", addr));
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Discovery starts whatever the MTU result, so a refused MTU request still leads to a
            // hello read.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService svc = gatt.getService(SERVICE_UUID);
            // Disconnecting triggers onConnectionStateChange, which clears the peer's state.
            if (svc == null) {
                try { gatt.disconnect(); } catch (Exception ignored) {}
                return;
            }
            BluetoothGattCharacteristic hello = svc.getCharacteristic(CHAR_HELLO);
            if (hello != null) {
                gatt.readCharacteristic(hello);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (CHAR_HELLO.equals(ch.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                // A null value is read as an empty hello.
                String hello = new String(ch.getValue() != null ? ch.getValue() : new byte[0], StandardCharsets.UTF_8);
                notifyListeners("peerFound", new JSObject()
                    .put("peerId", gatt.getDevice().getAddress())
                    .put("hello", hello));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            String addr = gatt.getDevice().getAddress();
            synchronized (txQueues) {
                // A failed write drops every chunk still queued for that peer and reports
                // "sendError".
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    txQueues.remove(addr);
                    txInFlight.remove(addr);
                    notifyListeners("sendError", new JSObject().put("peerId", addr).put("reason", "write_failed"));
                    return;
                }
                Queue<byte[]> q = txQueues.get(addr);
                if (q == null || q.isEmpty()) {
                    txInFlight.remove(addr);
                } else {
                    byte[] next = q.poll();
                    // Reuses the characteristic from the callback, the message characteristic of
                    // the same connection.
                    ch.setValue(next);
                    if (!gatt.writeCharacteristic(ch)) {
                        txQueues.remove(addr);
                        txInFlight.remove(addr);
                        notifyListeners("sendError", new JSObject().put("peerId", addr).put("reason", "write_failed"));
                    }
                }
            }
        }
    };

    @PluginMethod
    public void send(PluginCall call) {
        String peerId = call.getString("peerId", "");
        String data = call.getString("data", "");
        // Only peers connected by this device's scan are in gatts, so a peer that only connected
        // to this device's server cannot be sent to.
        BluetoothGatt g = gatts.get(peerId);
        if (g == null) { call.reject("peer_not_connected"); return; }
        BluetoothGattService svc = g.getService(SERVICE_UUID);
        BluetoothGattCharacteristic msg = svc != null ? svc.getCharacteristic(CHAR_MSG) : null;
        if (msg == null) { call.reject("peer_no_service"); return; }

        // Frame layout: a 4-byte big-endian body length, then the UTF-8 body. For example, "hi"
        // becomes 00 00 00 02 68 69, a single chunk, while a 400-byte body makes 404 bytes split
        // into chunks of 180, 180 and 44.
        byte[] body = data.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(4 + body.length);
        frame.putInt(body.length).put(body);
        byte[] full = frame.array();

        Queue<byte[]> chunks = new ArrayDeque<>();
        for (int off = 0; off < full.length; off += CHUNK) {
            chunks.add(Arrays.copyOfRange(full, off, Math.min(full.length, off + CHUNK)));
        }

        synchronized (txQueues) {
            Queue<byte[]> q = txQueues.get(peerId);
            if (q == null) { q = new ArrayDeque<>(); txQueues.put(peerId, q); }
            q.addAll(chunks);
            // A write is started only when the peer is idle; otherwise the chunks wait and the
            // onCharacteristicWrite chain sends them.
            if (!Boolean.TRUE.equals(txInFlight.get(peerId))) {
                txInFlight.put(peerId, true);
                byte[] first = q.poll();
                // Write with response, so onCharacteristicWrite fires after each chunk and paces
                // the queue.
                msg.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                msg.setValue(first);
                if (!g.writeCharacteristic(msg)) {
                    txQueues.remove(peerId);
                    txInFlight.remove(peerId);
                    call.reject("write_failed");
                    return;
                }
            }
        }
        // Resolving means the chunks were queued or the first write was accepted, not that the
        // peer received the message.
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject r = new JSObject();
        r.put("running", running);
        r.put("supported", getAdapter() != null);
        // "supported" reports whether an adapter exists, and "enabled" whether it is switched on.
        r.put("enabled", getAdapter() != null && getAdapter().isEnabled());
        call.resolve(r);
    }

    @Override
    protected void handleOnDestroy() {
        stopAll();
    }
}

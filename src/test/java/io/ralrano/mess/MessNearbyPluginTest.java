/*
 * Drives the nearby plugin through the bridge against Robolectric's shadowed Bluetooth adapter,
 * playing the remote peer by hand. start() turns Bluetooth on and grants the three runtime
 * permissions before calling start. peer() then pushes a scan result to the plugin's scan
 * callbacks, and connect() completes the GATT connection the plugin opened. write() injects chunks
 * into the plugin's own GATT server, reached by reflection, while Acks intercepts outgoing writes
 * and acknowledges them when a test says so. Frames are a 4-byte big-endian length followed by
 * UTF-8 bytes.
 */
package io.ralrano.mess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MessNearbyPluginTest {
  /**
   * These UUIDs must equal the plugin's. Otherwise getService(SERVICE) on its server returns null
   * and the peer's fake service is never matched.
   */
  private static final UUID SERVICE = UUID.fromString("6d657373-0000-4d45-5353-4e4541524259");
  private static final UUID HELLO = UUID.fromString("6d657373-0001-4d45-5353-4e4541524259");
  private static final UUID MSG = UUID.fromString("6d657373-0002-4d45-5353-4e4541524259");
  private static final String PEER = "AA:BB:CC:DD:EE:01";
  private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
      Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};

  private final Context app = RuntimeEnvironment.getApplication();
  private BluetoothAdapter adapter;
  private WebSide web;

  @Before
  public void launch() {
    adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    web = WebSide.launch();
  }

  private void start() {
    shadowOf(adapter).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    // optBoolean turns a missing running field into false, so the assert fails instead of
    // throwing.
    assertTrue(web.resolve("MessNearby", "start", "{}").optBoolean("running"));
  }

  @Test
  public void startNeedsBluetoothAndPermissionsThenServesAdvertisesAndScans() throws Exception {
    // The listener is registered before any start attempt, so the two failed attempts below are
    // shown to emit no state event.
    String state = web.listen("MessNearby", "state");
    // The shadow adapter starts disabled, so Bluetooth is checked before any permission is
    // requested.
    assertEquals("bluetooth_off", web.reject("MessNearby", "start", "{}"));
    shadowOf(adapter).setEnabled(true);
    // post leaves the call pending while the permission dialog is open; the reply is read only
    // after the result is delivered.
    String id = web.post("MessNearby", "start", "{}");
    ShadowActivity.PermissionsRequest asked = web.until(shadowOf(web.activity)::getLastRequestedPermission);
    assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(PERMISSIONS)));
    // Every requested permission is denied, with one result per requested name.
    int[] denied = new int[asked.requestedPermissions.length];
    Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
    web.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    assertEquals("permission_denied", web.await(id).getJSONObject("error").getString("message"));

    start();
    BluetoothGattService service = server().getService(SERVICE);
    assertNotNull(service.getCharacteristic(HELLO));
    assertNotNull(service.getCharacteristic(MSG));
    // Exactly one advertisement and one scan are expected after a successful start.
    assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
    assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    web.resolve("MessNearby", "stop", "{}");
    List<JSONObject> states = web.events(state);
    assertEquals(2, states.size());
    assertTrue(states.get(0).getBoolean("running"));
    assertFalse(states.get(1).getBoolean("running"));
  }

  @Test
  public void statusReportsRunningSupportAndBluetooth() throws Exception {
    JSONObject off = web.resolve("MessNearby", "status", "{}");
    // Before start, neither running nor enabled is true, but supported is true even with the
    // adapter off.
    assertFalse(off.getBoolean("running") || off.getBoolean("enabled"));
    assertTrue(off.getBoolean("supported"));
    start();
    JSONObject on = web.resolve("MessNearby", "status", "{}");
    assertTrue(on.getBoolean("running") && on.getBoolean("enabled"));
  }

  @Test
  public void discoveryReportsPeersAndServesTheOwnHello() throws Exception {
    String found = web.listen("MessNearby", "peerFound");
    String lost = web.listen("MessNearby", "peerLost");
    // The hello is set before start, and the test expects the server started afterwards to serve
    // it.
    web.resolve("MessNearby", "setHello", "{\"hello\":\"hello-from-ana\"}");
    start();
    // The peer's hello is passed to peerFound as the raw string read from its characteristic, not
    // parsed.
    BluetoothGatt gatt = connect(peer(PEER, "{\"name\":\"bo\"}"));
    JSONObject peer = web.events(found).get(0);
    assertEquals(PEER, peer.getString("peerId"));
    assertEquals("{\"name\":\"bo\"}", peer.getString("hello"));

    BluetoothGattServer server = server();
    BluetoothGattCharacteristic hello = server.getService(SERVICE).getCharacteristic(HELLO);
    BluetoothGattServerCallback serve = shadowOf(server).getGattServerCallback();
    // Offsets 0, 11 and 99 into the 14-byte "hello-from-ana" are expected to give the whole value,
    // bytes 11 to 13 ("ana"), and an empty response past the end.
    serve.onCharacteristicReadRequest(adapter.getRemoteDevice(PEER), 1, 0, hello);
    serve.onCharacteristicReadRequest(adapter.getRemoteDevice(PEER), 2, 11, hello);
    serve.onCharacteristicReadRequest(adapter.getRemoteDevice(PEER), 3, 99, hello);
    List<byte[]> served = shadowOf(server).getResponses();
    assertEquals("hello-from-ana", new String(served.get(0), StandardCharsets.UTF_8));
    assertEquals("ana", new String(served.get(1), StandardCharsets.UTF_8));
    assertEquals(0, served.get(2).length);

    // A disconnect of the peer's connection must raise peerLost with the same address.
    shadowOf(gatt).notifyDisconnection(PEER);
    assertEquals(PEER, web.events(lost).get(0).getString("peerId"));
  }

  @Test
  public void sendWritesTheFrameInOrderedChunks() throws Exception {
    String errors = web.listen("MessNearby", "sendError");
    start();
    BluetoothDevice device = peer(PEER, "");
    // A peer seen in the scan but not yet connected is refused with peer_no_service. Below, an
    // address never seen gets peer_not_connected instead.
    assertEquals("peer_no_service", web.reject("MessNearby", "send", send("x")));
    // Acks takes over the callback only after connect, so it sees just the message writes.
    Acks acks = new Acks(connect(device));
    assertEquals("peer_not_connected",
        web.reject("MessNearby", "send", "{\"peerId\":\"00:11:22:33:44:55\",\"data\":\"x\"}"));

    // "ü" is 2 UTF-8 bytes, so 150 of them give a 300-byte body and a 304-byte frame.
    String first = "ü".repeat(150);
    web.resolve("MessNearby", "send", send(first));
    web.resolve("MessNearby", "send", send("second"));
    // Both sends resolved before any acknowledgement, so the plugin must queue the chunks and
    // write each one only after the previous one is acknowledged.
    acks.ackAll(BluetoothGatt.GATT_SUCCESS);
    // The 304-byte frame splits into 180 + 124 bytes, and "second" makes a separate 10-byte frame
    // (4 + 6), so a frame never shares a chunk with another.
    assertEquals(Arrays.asList(180, 124, 10), acks.sizes);
    ByteArrayOutputStream both = new ByteArrayOutputStream();
    both.write(frame(first));
    both.write(frame("second"));
    assertArrayEquals(both.toByteArray(), acks.written.toByteArray());

    web.resolve("MessNearby", "send", send(first));
    // The send call has already resolved, so a failed acknowledgement is reported only through the
    // sendError event.
    acks.ackAll(BluetoothGatt.GATT_FAILURE);
    JSONObject error = web.events(errors).get(0);
    assertEquals(PEER, error.getString("peerId"));
    assertEquals("write_failed", error.getString("reason"));
  }

  @Test
  public void receivedChunksAreJoinedAndBadFramesDropped() throws Exception {
    String messages = web.listen("MessNearby", "message");
    start();
    // The 304-byte frame is split at 180, as the plugin's own sends are, and must be reassembled
    // into one message.
    byte[] frame = frame("z".repeat(300));
    write(Arrays.copyOfRange(frame, 0, 180));
    write(Arrays.copyOfRange(frame, 180, frame.length));
    // A zero length header followed by a stray byte, and a length one byte over 512 * 1024 =
    // 524288, both yield no message. The good frame after them must still arrive whole.
    write(new byte[] {0, 0, 0, 0, 'x'});
    write(ByteBuffer.allocate(5).putInt(512 * 1024 + 1).array());
    write(frame("ok"));
    List<JSONObject> got = web.events(messages);
    assertEquals(2, got.size());
    assertEquals(PEER, got.get(0).getString("peerId"));
    assertEquals("z".repeat(300), got.get(0).getString("data"));
    assertEquals("ok", got.get(1).getString("data"));
  }

  @Test
  public void writesPastTwoHundredWithinASecondAreRefused() throws Exception {
    String messages = web.listen("MessNearby", "message");
    start();
    // 201 frames arrive well within one second; only the first 200 become messages, so m200 is
    // dropped.
    for (int i = 0; i < 201; i++) write(frame("m" + i));
    List<JSONObject> got = web.events(messages);
    assertEquals(200, got.size());
    assertEquals("m199", got.get(199).getString("data"));
  }

  private static String send(String data) throws Exception {
    return new JSONObject().put("peerId", PEER).put("data", data).toString();
  }

  /**
   * ByteBuffer writes the length big-endian: "ok" becomes 00 00 00 02 followed by 'o' and 'k'.
   */
  private static byte[] frame(String body) {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    return ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes).array();
  }

  /** A peer writes a chunk into this device's GATT server. */
  private void write(byte[] chunk) throws Exception {
    BluetoothGattServer server = server();
    // The write is sent with request id 1, no prepared write, a response needed and offset 0.
    shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice(PEER), 1,
        server.getService(SERVICE).getCharacteristic(MSG), false, true, 0, chunk);
  }

  private BluetoothGattServer server() throws Exception {
    // The plugin's private gattServer field is read by reflection, so renaming it breaks these
    // tests. It is only expected to be set after start.
    Field field = MessNearbyPlugin.class.getDeclaredField("gattServer");
    field.setAccessible(true);
    return (BluetoothGattServer) field.get(web.activity.getBridge().getPlugin("MessNearby").getInstance());
  }

  /** A peer advertising the service shows up in the scan; its GATT serves the hello and message characteristics. */
  private BluetoothDevice peer(String address, String hello) {
    BluetoothDevice device = adapter.getRemoteDevice(address);
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic helloChar = new BluetoothGattCharacteristic(HELLO,
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    helloChar.setValue(hello.getBytes(StandardCharsets.UTF_8));
    service.addCharacteristic(helloChar);
    service.addCharacteristic(new BluetoothGattCharacteristic(MSG,
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    // The service is added as the plugin connects, so its discovery finds the hello and message
    // characteristics.
    shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(service));
    // Only scan callbacks already registered receive the result, so peer must be called after
    // start.
    for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }
    return device;
  }

  /** The peer accepts the connection: MTU, service discovery and the hello read follow. */
  private BluetoothGatt connect(BluetoothDevice device) {
    // The plugin must already have opened a GATT connection to the device in response to the scan
    // result.
    BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
    shadowOf(gatt).notifyConnection(device.getAddress());
    return gatt;
  }

  /** The peer's side of writes: keeps each chunk and acknowledges it when the test says. */
  private static final class Acks extends BluetoothGattCallback {
    final List<Integer> sizes = new ArrayList<>();
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private BluetoothGattCharacteristic pending;

    Acks(BluetoothGatt gatt) {
      this.gatt = gatt;
      // The plugin's callback is kept and replaced by this one, so every write passes through Acks
      // and its acknowledgement is forwarded to the plugin later.
      app = shadowOf(gatt).getGattCallback();
      shadowOf(gatt).setGattCallback(this);
    }

    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
      sizes.add(ch.getValue().length);
      written.write(ch.getValue(), 0, ch.getValue().length);
      // Only one unacknowledged chunk is held, which fits a plugin that waits for each
      // acknowledgement before writing the next chunk.
      pending = ch;
    }

    void ackAll(int status) {
      // The loop goes on while forwarding an acknowledgement leads to another write before take
      // runs again. It ends once a write is acknowledged and nothing follows.
      BluetoothGattCharacteristic ch;
      while ((ch = take()) != null) app.onCharacteristicWrite(gatt, ch, status);
    }

    /**
     * take is synchronized with onCharacteristicWrite, so a chunk is taken exactly once.
     */
    private synchronized BluetoothGattCharacteristic take() {
      BluetoothGattCharacteristic ch = pending;
      pending = null;
      return ch;
    }
  }
}

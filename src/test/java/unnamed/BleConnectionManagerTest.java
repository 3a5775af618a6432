/*
 * Exercises the BleConnectionManager singleton under Robolectric's Bluetooth shadows. setUp
 * reports an LE-capable phone with Bluetooth switched on, calls ActCtrlTest.freshPhone,
 * initializes the manager and counts its device-list notices. The helpers build adverts with or
 * without the manager's header and hand them to every running scan callback, and connectedCar
 * drives a CarStandIn through scan, connect and accept. The tests cover a chunked write with a
 * disconnect partway through, keeping characteristics found across several services, and which
 * scanned devices join the list.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionManagerTest {
    /**
     * The same shared instance serves every test, so each test relies on setUp calling init and
     * replacing the listener rather than on a new object.
     */
    private final BleConnectionManager ble = BleConnectionManager.getInstance();
    private BluetoothAdapter adapter;
    /**
     * JUnit makes a new test object for each method, so this starts at 0; the tests expect one
     * notice per newly listed device and none for RSSI updates or rejected adverts.
     */
    private int notices;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Done before ble.init below, so whatever init reads from the package manager and adapter
        // already shows LE support and an enabled adapter.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ctx.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        com.activity.ctrl.ActCtrlTest.freshPhone(RuntimeEnvironment.getApplication());
        ble.init(ctx);
        // Set after init, so only notices raised during the test itself are counted.
        ble.deviceListListener = () -> notices++;
    }

    private ScanResult result(String address, String name, boolean header, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The header is read from the manager's private FRAME_HEADER by reflection, so the advert
        // carries exactly the bytes the manager matches; otherwise a different 9-byte mark is
        // used.
        byte[] mark = header ? ReflectionHelpers.getStaticField(BleConnectionManager.class, "FRAME_HEADER")
                : new byte[]{(byte) 0xff, 1, 2, 3, 4, 5, 6, 7, 0};
        // Layout trace for the 9-byte mark: the record is 13 bytes, indexes 0 to 2 hold the flags
        // structure, index 3 holds 9, and indexes 4 to 12 hold the mark, whose first byte fills
        // the AD type slot.
        byte[] record = new byte[mark.length + 4];
        record[0] = 2; record[1] = 1; record[2] = 6;          // flags
        record[3] = (byte) mark.length;                         // then the maker-specific field
        System.arraycopy(mark, 0, record, 4, mark.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0L);
    }

    private void deliver(ScanResult r) {
        // Every registered callback is called directly on the test thread, so only scans that are
        // running now see the result; a scan started later never receives it.
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ScanCallback cb : scanner.getScanCallbacks()) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
    }


    private CarStandIn connectedCar() {
        CarStandIn car = new CarStandIn(RuntimeEnvironment.getApplication(), "C0:FF:EE:00:00:01", "RC car", true, true);
        // The scan must run before the car advertises, because advertise also feeds the running
        // callbacks; devices.get(0) then expects the car to be the only listed device.
        ble.startScan();
        car.advertise();
        ble.connectDevice(ble.devices.get(0));
        // accept takes the most recent connectGatt on the car's device, so connectDevice has to
        // come first.
        assertTrue(car.accept());
        assertTrue(ble.isConnected());
        return car;
    }

    /** Lets the car's write callbacks arrive until it holds size bytes or a write thread crashed. */
    private static void awaitBytes(CarStandIn car, int size, List<Throwable> crashes) throws InterruptedException {
        // Up to 300 rounds of 10 ms, about three seconds; each round runs the main looper so the
        // write callbacks CarStandIn posts reach the manager and the next chunk can be sent, and a
        // crash ends the wait early.
        for (int i = 0; i < 300 && car.received.size() < size && crashes.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void aLongPayloadReachesTheCarChunkByChunkAndADisconnectMidWayCrashesNothing() throws Exception {
        CarStandIn car = connectedCar();
        // Bytes 0 to 44, so a lost, repeated or reordered chunk makes assertArrayEquals fail.
        byte[] payload = new byte[45];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) i;
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // Exceptions on the manager's write thread would not fail the test by themselves, so the
        // default handler collects them, and the finally block puts back the previous handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            assertEquals(1, ble.writeData(payload, 0));
            awaitBytes(car, 45, crashes);
            assertArrayEquals(payload, car.received.toByteArray());
            // Without this, the last chunk's write callback would still be queued, and CarStandIn
            // would report the GATT as busy to the second write.
            ShadowLooper.idleMainLooper();                                       // the last chunk's callback

            assertEquals(1, ble.writeData(payload, 0));
            // This loop deliberately never runs the main looper: once at least 20 bytes of the
            // second payload have arrived (45 + 20 = 65), that chunk's callback stays queued, so
            // the write is still in progress when disconnect runs.
            for (int i = 0; i < 300 && car.received.size() < 65; i++) Thread.sleep(10);   // the first chunk is out
            ble.disconnect();
            // Running the looper now delivers the queued callbacks after the disconnect; the test
            // does not need all 90 bytes, because the wait simply ends after about three seconds.
            awaitBytes(car, 90, crashes);
            // Comparing with an empty list puts any collected exceptions into the failure message.
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void channelsFoundInAnEarlierServiceStayBoundWhenTheCarsServiceIsNotNamed() {
        // The manager is the GATT callback; no CarStandIn is involved, so the services are put
        // into the shadow directly.
        BluetoothGatt gatt = adapter.getRemoteDevice("C0:FF:EE:00:00:02").connectGatt(RuntimeEnvironment.getApplication(), false, ble);
        ble.gatt = gatt;
        ReflectionHelpers.setField(ble, "characteristicFound", true);   // discovery started
        BluetoothGattService channels = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        channels.addCharacteristic(new BluetoothGattCharacteristic(BleConnectionManager.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        channels.addCharacteristic(new BluetoothGattCharacteristic(BleConnectionManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        // The shadow's private services list is filled by reflection: first a service with a
        // random UUID that holds both characteristics, then an empty one. Neither uses
        // SERVICE_UUID, so the channels must come from the earlier service and remain bound after
        // the later one is seen.
        List<BluetoothGattService> services = ReflectionHelpers.getField(Shadow.extract(gatt), "services");
        services.add(channels);
        services.add(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        ble.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // A result of 1 shows the write characteristic stayed bound after discovery.
        assertEquals(1, ble.writeData(new byte[]{1}, 0));
    }

    @Test
    public void onlyNamedCarsWithTheAdvertHeaderJoinTheList() {
        assertEquals(BleConnectionManager.CODE_SUCCESS, ble.startScan());
        deliver(result("AA:BB:CC:DD:EE:01", "car", true, -40));
        assertEquals(1, ble.devices.size());
        assertEquals(1, notices);

        // A second advert from the same address updates that entry's RSSI in place and adds
        // neither an entry nor a notice.
        deliver(result("AA:BB:CC:DD:EE:01", "car", true, -70));
        assertEquals(1, ble.devices.size());
        assertEquals(-70, ble.devices.get(0).rssi);
        assertEquals(1, notices);

        // One advert has no header and the other has no name; both are rejected.
        deliver(result("AA:BB:CC:DD:EE:02", "speaker", false, -40));
        deliver(result("AA:BB:CC:DD:EE:03", null, true, -40));
        assertEquals(1, ble.devices.size());
        assertEquals(1, notices);
        // The one listed entry holds the adapter's device for address :01.
        assertSame(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ble.devices.get(0).device);
    }
}

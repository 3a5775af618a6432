/*
 * Stand-in for the car (a Bluetooth LE device), test side only. Under Robolectric's Bluetooth
 * shadows it advertises with the header BleConnectionManager looks for (or without it), accepts
 * the app's connection, offers the service with its write and notify characteristics, takes one
 * write at a time, applies the lights and RC commands written to it, and sends telemetry and device-info frames built by
 * lxMjxCarPro from the values its caller sets. See the project README.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lxPro.lxMjxCarPro;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

public class CarStandIn {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** What the next telemetry frame carries; the commands written to the car change it. */
    public final lxMjxCarPro.State state = new lxMjxCarPro.State();
    public long batTms = 0;
    public long optTms = 0;
    public int commandsApplied = 0;
    /** Every byte written to the car, in order. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final BluetoothAdapter adapter;
    private final boolean header;
    private final boolean writeChannel;
    private BluetoothGatt gatt = null;
    private BluetoothGattCallback app = null;
    private BluetoothGattCharacteristic notify = null;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * A car near a phone with Bluetooth LE switched on. Without the header the app must ignore it;
     * without the write channel it offers only the notify one.
     */
    public CarStandIn(Context context, String address, String name, boolean header, boolean writeChannel) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.header = header;
        this.writeChannel = writeChannel;
    }

    /** Its advertisement: found by the next scan, and by the ones running now. */
    public void advertise() {
        byte[] mark = header ? ReflectionHelpers.getStaticField(BleConnectionManager.class, "FRAME_HEADER")
                : new byte[]{(byte) 0xff, 0x10, 0x20, 0x30, 0};
        byte[] record = new byte[mark.length + 7];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) mark.length;
        System.arraycopy(mark, 0, record, 4, mark.length);
        record[mark.length + 4] = 2;     // then the transmit power, as cars send it
        record[mark.length + 5] = 0x0a;
        record[mark.length + 6] = 0;
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback cb : scanner.getScanCallbacks()) cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        ShadowLooper.idleMainLooper();
    }

    /** Accepts the app's latest connection attempt; false when there is none. */
    public boolean accept() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        if (gatts.isEmpty()) return false;
        gatt = gatts.get(gatts.size() - 1);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());

        BluetoothGattService service = new BluetoothGattService(BleConnectionManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (writeChannel) {
            service.addCharacteristic(new BluetoothGattCharacteristic(BleConnectionManager.CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        notify = new BluetoothGattCharacteristic(BleConnectionManager.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.notifyConnection(device.getAddress());
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** The link drops, as when the car goes out of range. */
    public void dropLink() {
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyDisconnection(device.getAddress());
        ShadowLooper.idleMainLooper();
    }

    private void send(byte[] frame) {
        notify.setValue(frame);
        app.onCharacteristicChanged(gatt, notify);
        ShadowLooper.idleMainLooper();
    }

    public void sendTelemetry() {
        send(lxMjxCarPro.stateFrame(state));
    }

    public void sendDevInfo() {
        send(lxMjxCarPro.devInfoFrame(batTms, optTms));
    }

    /** Waits for the app's write thread to deliver a command, up to two seconds. */
    public boolean awaitCommands(int count) throws InterruptedException {
        for (int i = 0; i < 200 && commandsApplied < count; i++) Thread.sleep(10);
        ShadowLooper.idleMainLooper();
        return commandsApplied >= count;
    }

    /**
     * Hands every callback on to the app, and applies the commands written to the car. Like a
     * phone's Bluetooth stack, the callbacks arrive later, never inside the call that caused them.
     */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            handler.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Like a phone's Bluetooth stack, the GATT refuses another write until this one's
            // callback has arrived.
            ShadowBluetoothGatt shadow = Shadow.extract(g);
            shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
            // Posted before the command counts, so whoever has seen it and then runs the main
            // looper finds the GATT free for the next one.
            handler.post(() -> {
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                app.onCharacteristicWrite(g, c, status);
            });
            received.write(c.getValue(), 0, c.getValue().length);
            int[] command = lxMjxCarPro.parseCommand(c.getValue());
            if (command != null) {
                if (command[0] == lxMjxCarPro.CMD_LIGHTS) state.lights = command[1] == 1;
                else if (command[0] == lxMjxCarPro.CMD_RC) state.rcCtrl = command[1] == 1;
                commandsApplied++;
            }
        }
    }
}

/*
 * Keeps one shared Bluetooth LE link. Scanning collects named advertisers whose record holds a
 * fixed frame header, and one device at a time is connected over GATT. Bytes go to a write
 * characteristic, and notifications from a second characteristic come back through the listeners.
 * init must run first so that supportState is set, because checkBluetoothState gates connect and
 * startScan on it. connectDevice stores the target in currentDevice and opens the GATT; the
 * platform callbacks on this object then drive discovery, channel lookup, the state posted to
 * stateListener, and reconnecting after a drop while autoReconnect is set. writeData sends in
 * 20-byte chunks on its own thread and paces them with the writePending flag, which
 * onCharacteristicWrite clears.
 */
package unnamed;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import androidx.annotation.NonNull;

/**
 * Only one instance exists, reached through getInstance, and it is also the callback handed to
 * connectGatt, so every event of the open GATT arrives in the overrides below. Those events need
 * not come on the main thread, which is why setState and onCharacteristicChanged post listener
 * calls to mainHandler.
 */
public class BleConnectionManager extends BluetoothGattCallback {

    /*调试：输出蓝牙操作信息*/
    private static final boolean DEBUG = true;

    /*成功*/
    public static final int CODE_SUCCESS = 0;
    /*手机不支持蓝牙*/
    public static final int CODE_NOT_SUPPORTED = -1;
    /*蓝牙未开启*/
    public static final int CODE_DISABLED = -2;
    /*蓝牙开启失败*/
    public static final int CODE_ENABLE_FAILED = -3;
    /*蓝牙开启操作中*/
    public static final int CODE_ENABLING = -4;
    /*初始化操作未执行或失败*/
    public static final int CODE_NOT_INIT = -5;

    private static final String LOG_TAG = "BleUtil";

    private static final String LOCK_PREFIX = "Lock-";
    /*数据服务*/
    public static final UUID SERVICE_UUID = UUID.fromString("0000ae3a-0000-1000-8000-00805f9b34fb");
    /*操作特征*/
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ae3b-0000-1000-8000-00805f9b34fb");
    /*通知特征*/
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ae3c-0000-1000-8000-00805f9b34fb");

    /**
     * onDeviceScanned looks for this marker in each advertising record through containsSequence; a
     * device whose record lacks these nine bytes is never added to devices.
     */
    private static final byte[] FRAME_HEADER = new byte[]{(byte) 0xff, 'm', 'j', 'x', '_', 'c', 'a', 'r', 0};

    /*错误码对应的信息*/
    private final static Map<Integer, String> MESSAGES = new HashMap<Integer, String>() {{
        // Keyed by the CODE_ constants; CODE_NOT_INIT has no entry, so getErrorMessage(-5) returns
        // null.
        put(CODE_SUCCESS, "成功");
        put(CODE_NOT_SUPPORTED, "手机不支持蓝牙");
        put(CODE_DISABLED, "蓝牙关闭");
        put(CODE_ENABLE_FAILED, "蓝牙开启异常");
        put(CODE_ENABLING, "蓝牙开启中");
    }};

    /**
     * Holds the dialog that showProgress created most recently; dismissProgress dismisses it and
     * clears the reference.
     */
    private ProgressDialog progressDialog;

    /*连接状态*/
    public enum ConnectState {
        /**
         * setState stores one of these and posts it to stateListener. Cneted is posted when the
         * link comes up and again once findCharacteristics binds the write channel, so listeners
         * can see it twice per connection.
         */
        Nil,        /*无蓝牙*/
        DisCneted,  /*未连接*/
        Cneting,    /*连接中*/
        Cneted,     /*已连接*/
        /**
         * Posted by findCharacteristics when the service lacks the write channel, followed at once
         * by DisCneted from resetConnection.
         */
        NoChChanl   /*无特征通道*/
    }

    //写等待时间
    private static long WRITE_TIMEOUT = 2000;

    /*单例*/
    private static final BleConnectionManager INSTANCE = new BleConnectionManager();

    /*上下文信息*/
    private Context context = null;
    /*扫描器*/
    private BluetoothLeScanner scanner = null;
    /*蓝牙管理器*/
    private BluetoothManager manager = null;
    /*蓝牙适配器*/
    private BluetoothAdapter adapter = null;
    /*蓝牙Gatt*/
    public BluetoothGatt gatt = null;
    /*特征通道: 写*/
    private BluetoothGattCharacteristic dataCharacteristic = null;
    /*特征通道：通知*/
    private BluetoothGattCharacteristic notifyCharacteristic = null;
    /*当前连接操作、连接的蓝牙*/
    private BleDevice currentDevice = null;

    /*支持的外部设备列表*/
    public final List<BleDevice> devices = new ArrayList<>();

    /*扫描中*/
    private boolean scanning = false;
    /*通道是否正常*/
    private boolean characteristicFound = false;
    /*支持的标志: -1 未初始化, 0 不支持, 1 支持*/
    private int supportState = CODE_NOT_SUPPORTED;
    /*主线程Handler*/
    private Handler mainHandler = new Handler();

    /*蓝牙扫描 API < 21*/
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Advertisers without a name are ignored. The listener fires only when onDeviceScanned
            // returns 0, meaning the device was newly added; repeat advertisements of a known
            // device update its entry without notifying.
            if (TextUtils.isEmpty(device.getName())) {
                return;
            }
            if (onDeviceScanned(device, rssi, scanRecord) == 0) {
                String info = "onLeScan 0: " + device.getName() + "  rssi:" + rssi + "  MAC:" + device.getAddress() + "  scanRecord: " + BleConnectionManager.hexString(scanRecord);
                if (deviceListListener != null) {
                    deviceListListener.onDeviceListChanged();
                }
            }
        }
    };
    /*蓝牙扫描 API >= 21*/
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            String info = "onBatchScanResults: " + (results != null ? results.size() : -1);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            String info = "onScanFailed: " + errorCode;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (result == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            // Same filter as the pre-21 callback: unnamed devices are skipped, and only newly
            // added devices notify deviceListListener.
            if (device != null && !TextUtils.isEmpty(device.getName())) {
                byte[] scanRecord = result.getScanRecord().getBytes();
                int rssi = result.getRssi();
                if (onDeviceScanned(device, rssi, scanRecord) == 0) {
                    String info = "onLeScan 1: " + device.getName() + "  rssi:" + rssi + "  MAC:" + device.getAddress() + "  scanRecord: " + BleConnectionManager.hexString(scanRecord);
                    if (deviceListListener != null) {
                        deviceListListener.onDeviceListChanged();
                    }
                }
            }
        }
    };

    /*上次写数据的最后一次时间*/
    private long lastWriteTime = 0;
    /*写操作等待回调*/
    private volatile boolean writePending = false;

    /*外部设备*/
    public static class BleDevice {
        /*外部设备*/
        public BluetoothDevice device = null;
        /*发现设备后，广播中解析出的RSSI信息*/
        public int rssi = 0;
        /*发现设备后，广播中解析出的ScanRecord*/
        public byte[] scanRecord = null;
        /*timestamp: Date*/
        public long timestamp = 0;
        /*当前信息是否有效*/
        private boolean valid = false;
        /*是否已通知过*/
        public boolean notified = false;

        /**
         * Stamps timestamp with wall-clock milliseconds and starts as valid; update does the same
         * when the device is seen again.
         */
        public BleDevice(BluetoothDevice dev, int r, byte[] record) {
            device = dev;
            rssi = r;
            scanRecord = record;
            timestamp = System.currentTimeMillis();
            valid = true;
        }

        public boolean isValid() {
            return valid;
        }

        /*判断两个对象对应同一个外部设备*/
        public boolean isSameDevice(BleDevice dev) {
            // Two entries match when they are the same object, or when the other's address is
            // non-empty and equal to this one's. A null device on either side gives false, even
            // when dev is this object.
            if (dev == null || dev.device == null || device == null) {
                return false;
            }
            String address = dev.device.getAddress();
            if (dev != this && (TextUtils.isEmpty(address) || !address.equals(device.getAddress()))) {
                return false;
            }
            return true;
        }

        /*将设备设置为无效*/
        public void invalidate() {
            valid = false;
        }

        /*获取蓝牙设备名称*/
        public String getDisplayName() {
            // Falls back from the name to the address, and gives null when the device is missing
            // or both values are null or empty.
            String name = (device != null ? device.getName() : null);
            String address = (device != null ? device.getAddress() : null);
            String displayName = null;
            if (!TextUtils.isEmpty(name)) {
                displayName = name;
            } else if (!TextUtils.isEmpty(address)) {
                displayName = address;
            }
            return displayName;
        }

        /*将设备设置为有效*/
        public void validate() {
            valid = true;
        }

        /*更新设备信息*/
        public void update(int r, byte[] record) {
            // onDeviceScanned calls this for each repeat advertisement, so timestamp tracks the
            // latest sighting and valid is set again after invalidate.
            rssi = r;
            scanRecord = record;
            timestamp = System.currentTimeMillis();
            valid = true;
        }

        @Override
        public String toString() {
            // Prints the record as a decimal array, unlike the hex form of hexString.
            return "lxBleDev{" +
                    "adr=" + device.getAddress() +
                    ", name=" + device.getName() +
                    ", rssi=" + rssi +
                    ", pts=" + timestamp +
                    ", scanRecord=" + Arrays.toString(scanRecord) +
                    '}';
        }
    }


    public interface ScanStateListener {
        void onScanStateChanged(boolean scanning);
    }

    /**
     * Told the scanning flag after startScan and stopScan when Bluetooth is ready, even if the
     * call changed nothing; it runs on the caller's thread.
     */
    public ScanStateListener scanListener = null;

    /**
     * Called from the scan callbacks when a new device is added, and from clearDevices and
     * keepConnectedDevice on the caller's thread.
     */
    public interface DeviceListListener {
        void onDeviceListChanged();
    }

    /*扫描到外部设备*/
    public DeviceListListener deviceListListener = null;

    /*连接状态*/
    private ConnectState state = ConnectState.DisCneted;

    /*状态监听*/
    public interface StateListener {
        void onStateChanged(ConnectState connectState, BleDevice dev);
    }

    /**
     * Called on mainHandler's thread with the new state and whatever currentDevice holds when the
     * posted runnable runs.
     */
    public StateListener stateListener = null;

    /*数据监听*/
    public interface DataListener {
        void onDataReceived(byte[] data);
    }

    /**
     * Receives each notification value from onCharacteristicChanged, posted to mainHandler.
     */
    public DataListener dataListener = null;

    /**
     * 处理设备错误
     */
    public interface DeviceErrorListener {
        /**
         * 服务发现返回 GATT_WRITE_NOT_PERMITTED 时回调
         *
         * @param device 出错的设备
         */
        void onAuthFailed(BluetoothDevice device);
    }

    /**
     * Called directly on the GATT callback thread from onServicesDiscovered, not posted.
     */
    public DeviceErrorListener errorListener = null;

    /*自动连接标志*/
    private boolean autoReconnect = false;

    /**
     * Private, so the object from getInstance is the only one and every caller shares the state
     * below.
     */
    private BleConnectionManager() {
    }

    public static BleConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化蓝牙管理器与适配器
     *
     * @param c 上下文
     */
    public void init(@NonNull Context c) {
        // The application context is kept, not c itself. Without the BLE feature the method
        // returns early and leaves supportState at -1, which checkBluetoothState reports as
        // CODE_NOT_INIT.
        context = c.getApplicationContext();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return;
        }
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = (manager != null ? manager.getAdapter() : null);
        // 1 with an adapter and 0 without; connect and startScan need 1 through
        // checkBluetoothState.
        supportState = (adapter != null ? 1 : 0);
    }

    /**
     * 检查设备是否支持BLE
     *
     * @param c 上下文
     * @return 1:蓝牙已开启 0:蓝牙未开启 -1:不支持BLE -2:无蓝牙适配器
     */
    public int checkSupportBle(@NonNull Context c) {
        // Rebuilds context, manager and adapter as init does but leaves supportState alone. When
        // the adapter is off it asks it to turn on and still returns 0, since enabling finishes
        // later. CODE_DISABLED (-2) here means no adapter was found.
        boolean enabled = true;
        context = c.getApplicationContext();
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return CODE_NOT_SUPPORTED;
        }
        manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = (manager != null ? manager.getAdapter() : null);
        if (adapter == null) {
            return CODE_DISABLED;
        }
        if (!adapter.isEnabled()) {
            enabled = false;
            String enableInfo = "checkSupportBle enable: " + adapter.enable();
        }
        String info = "checkSupportBle: " + enabled;
        return (enabled ? 1 : 0);
    }

    public boolean isServiceReady() {
        // True once findCharacteristics binds the write channel. Between link-up and discovery it
        // holds whether discoverServices was accepted, and any drop or reset clears it.
        return characteristicFound;
    }

    /**
     * 检查设备是否存在
     */
    private int checkDeviceInList(BluetoothDevice device) {
        // Returns -1 for null, 1 when an entry wraps an equal device and 0 otherwise; it searches
        // under the list lock as onDeviceScanned does.
        if (device == null) {
            return -1;
        }
        synchronized (devices) {
            for (BleDevice dev : devices) {
                if (dev.device.equals(device)) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * 检查蓝牙是否打开、关闭、不支持
     *
     * @return 状态码
     */
    public int checkBluetoothState() {
        int state = -1;
        // supportState starts at CODE_NOT_SUPPORTED, which is -1, so before init sets it this
        // branch gives CODE_NOT_INIT. A 0 from init gives CODE_NOT_SUPPORTED, and 1 asks the
        // adapter whether it is on.
        if (supportState == -1) {
            state = CODE_NOT_INIT;
        } else if (!isSupported()) {
            state = CODE_NOT_SUPPORTED;
        } else {
            state = (adapter.isEnabled() ? CODE_SUCCESS : CODE_DISABLED);
        }
        return state;
    }

    /**
     * 是否支持蓝牙连接
     *
     * @return 是否支持
     */
    public boolean isSupported() {
        return supportState == 1;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * 打开蓝牙设备
     *
     * @return 操作结果码
     */
    public int enableBluetooth() {
        // Only a disabled adapter is asked to turn on. CODE_ENABLING means the request was
        // accepted but the adapter is not on yet; every other code from checkBluetoothState is
        // passed through.
        int state = checkBluetoothState();
        if (state == CODE_DISABLED) {
            if (adapter.enable()) {
                state = CODE_ENABLING;
            } else {
                state = CODE_ENABLE_FAILED;
            }
        }
        return state;
    }

    /**
     * 比较两个字节流中第二个数据流中的数据是否存在于第一个数据流中
     * 用于判断广播中是否存在符合的数据（依据固定frame头作为区分机构）
     *
     * @param elements 被查找的数据
     * @param sequence 待查找的字节序列
     * @return sequence是否存在于elements中
     */
    public static boolean containsSequence(byte[] elements, byte[] sequence) {
        if (elements == null || sequence == null) {
            return false;
        }
        boolean contain = false;
        int length = elements.length;
        int sequenceLen = sequence.length;
        if (length < sequenceLen) {
            return false;
        }
        // idx counts the bytes of sequence matched at the current start. E.g. elements {1,1,2} and
        // sequence {1,2}: i=0 matches, i=1 fails, i steps back to 0 and the loop moves on to 1,
        // where 1 and 2 match and idx reaches 2 after the loop.
        int idx = 0;
        for (int i = 0; i < length; i++) {
            // The check comes before the comparison, so a match that ended at i-1 stops the loop
            // here; an empty sequence is found at once.
            if (idx == sequenceLen) {
                contain = true;
                break;
            }
            if (elements[i] == sequence[idx]) {
                idx++;
            } else {
                // After a mismatch the search starts again one byte after the start of the partial
                // match, so i steps back by the bytes matched. From there only length - i - 1
                // bytes remain. For example, with 31 bytes and a 9-byte pattern, a mismatch on a
                // first byte at i = 22 leaves 8 bytes and the search stops.
                i -= idx;
                if (length - i - 1 < sequenceLen) {
                    contain = false;
                    break;
                } else {
                    idx = 0;
                }
            }
        }
        // A match that ends on the last byte completes after the loop.
        return contain || idx == sequenceLen;
    }

    /**
     * Returns -1 for a null device, -2 when the record lacks FRAME_HEADER, 0 after adding a new
     * BleDevice and 1 after updating the existing one; the scan callbacks notify only on 0.
     */
    private int onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord) {

        if (null == device) return -1;

        if (!containsSequence(scanRecord, FRAME_HEADER)) {
            return -2;
        }

        int retCode = 0; // 0:表示是新设备, 1:表示原设备ID
        boolean isFind = false;
        BleDevice dev = null;
        // The list lock is held across both the search and the add, so a device reported by two
        // callbacks at once is added once.
        synchronized (devices) {
            Iterator<BleDevice> iter = devices.iterator();
            while (iter.hasNext()) {
                dev = iter.next();
                if (dev.device.equals(device)) {
                    isFind = true;
                    retCode = 1;
                    dev.update(rssi, scanRecord);
                    break;
                }
            }
            if (!isFind) {
                devices.add(new BleDevice(device, rssi, scanRecord));
            }
        }

        return retCode;
    }

    /**
     * 蓝牙连接操作
     *
     * @param dev 待连接的设备
     * @return 操作结果码
     */
    public int connect(BleDevice dev) {

        // Bluetooth must be initialised, supported and on; any other code is returned unchanged.
        int state = checkBluetoothState();
        if (state != CODE_SUCCESS) {
            return state;
        }

        // A null entry or device handle returns CODE_SUCCESS without connecting.
        if (dev == null || dev.device == null) {
            return CODE_SUCCESS;
        }
        // With no GATT open, a new one is opened for currentDevice rather than dev, so
        // currentDevice must be set first, as connectDevice does. autoConnect false asks for a
        // direct connection, and on API 23 and up TRANSPORT_LE forces the LE transport.
        if (gatt == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                gatt = currentDevice.device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = currentDevice.device.connectGatt(context, false, this);
            }
            // Cneting is posted here; Cneted follows from onConnectionStateChange.
            setState(ConnectState.Cneting);
            Logger.debug(LOG_TAG, "connectBelDevice: 链接 %d", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0);
        } else {
            // mGatt 不为空
            gatt.discoverServices();
            gatt.connect();
        }
        return CODE_SUCCESS;
    }

    /**
     * 启动蓝牙扫描
     *
     * @return 操作结果码
     */
    public int startScan() {
        int state = checkBluetoothState();
        if (state != CODE_SUCCESS) {
            return state;
        }

        // A second call while scanning starts nothing but still notifies scanListener.
        if (!scanning) {
            scanning = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // No filters, low latency, and a report delay of 0, so each result arrives through
                // onScanResult rather than in batches.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setReportDelay(0)
                        .build();
                // The scanner is fetched once and kept; stopScan uses the one set here.
                if (scanner == null) {
                    scanner = adapter.getBluetoothLeScanner();
                }
                scanner.startScan(null, settings, scanCallback);
            } else {
                adapter.startLeScan(leScanCallback);
            }
        }
        if (scanListener != null) {
            scanListener.onScanStateChanged(scanning);
        }
        return CODE_SUCCESS;
    }

    /**
     * 停止蓝牙扫描
     */
    public void stopScan() {
        // If Bluetooth is off or unusable, only the flag is cleared: there is no platform stop
        // call and no scanListener call.
        if (checkBluetoothState() != CODE_SUCCESS) {
            scanning = false;
            return;
        }
        if (scanning) {
            scanning = false;
            // The flag is already false before the stop call; exceptions from the platform stop
            // are printed and do not reach the caller.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    scanner.stopScan(scanCallback);
                } else {
                    adapter.stopLeScan(leScanCallback);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (scanListener != null) {
            scanListener.onScanStateChanged(scanning);
        }
    }

    /**
     * 删除所有的蓝牙设备
     */
    public void clearDevices() {
        // The list is emptied under its lock, then the listener is told on the caller's thread.
        synchronized (devices) {
            devices.clear();
        }
        if (deviceListListener != null) {
            deviceListListener.onDeviceListChanged();
        }
    }

    /**
     * 判断指定的蓝牙设备是否为当前连接的设备
     *
     * @param dev 待检测的设备
     * @return 是否为当前连接的蓝牙设备
     */
    public boolean isDeviceConnected(BleDevice dev) {
        // Needs the Cneted state as well as a matching device, so a device that is still
        // connecting is not reported.
        return (isConnected() && currentDevice != null && currentDevice.isSameDevice(dev));
    }

    /**
     * 比较当前指定的设备是否为当前连接的设备
     *
     * @param dev 待检测的设备
     * @return 操作结果码
     */
    public int compareWithConnected(BleDevice dev) {
        // Returns -1 for a null entry or handle, 1 when its device equals currentDevice's and 0
        // otherwise; unlike isDeviceConnected it ignores the connection state.
        if (dev == null || dev.device == null) {
            return -1;
        }
        BluetoothDevice device = dev.device;
        return ((currentDevice != null && currentDevice.device != null && device.equals(currentDevice.device)) ? 1 : 0);
    }

    /**
     * 保留当前连接的设备并删除其它的蓝牙设备
     */
    public void keepConnectedDevice() {
        synchronized (devices) {
            // contains compares BleDevice objects by identity, since BleDevice does not override
            // equals, so currentDevice is kept only if that same object is in the list.
            if (currentDevice != null && devices.contains(currentDevice)) {
                devices.clear();
                devices.add(currentDevice);
            } else {
                devices.clear();
            }
        }
        if (deviceListListener != null) {
            deviceListListener.onDeviceListChanged();
        }
    }

    /**
     * 当前连接状态
     *
     * @return 是否已连接
     */
    public boolean isConnected() {
        return (state == ConnectState.Cneted);
    }

    /**
     * 连接指定的设备
     *
     * @param dev 待连接的设备
     * @return 操作结果码
     */
    public int connectDevice(BleDevice dev) {
        // Setting autoReconnect makes onConnectionStateChange reconnect after a drop. A different
        // device tears down the old GATT first. The same device keeps it, so connect takes its
        // reuse path.
        autoReconnect = true;
        if (dev != null && dev.device != null && currentDevice != null) {
            if (!dev.device.equals(currentDevice.device)) {
                resetConnection();
            }
        }
        currentDevice = dev;
        return connect(currentDevice);
    }

    /**
     * 断开当前设备的连接
     */
    public void disconnect() {
        // autoReconnect is cleared first, so no later state callback reopens the link.
        autoReconnect = false;
        resetConnection();
    }

    /**
     * 重新建立蓝牙连接
     */
    public int reconnectCurrent() {
        // With no current device this calls connectDevice(null), which sets autoReconnect, opens
        // nothing and returns CODE_SUCCESS when Bluetooth is ready.
        return connectDevice(currentDevice);
    }

    /**
     * 对字节数组使用16进制格式输出
     *
     * @param bytes 待使用16进制输出的数据
     * @return 16进制格式的字符串
     */
    public static String hexString(byte[] bytes) {
        // E.g. {0x0a, -1, 0x10} gives "(3)[0a,ff,10]": the length in parentheses, then two hex
        // digits per byte, with negative bytes shown in their unsigned form.
        if (bytes == null || bytes.length == 0) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(" + bytes.length + ")[");
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format(Locale.ENGLISH, ((i == 0) ? "%s%02x" : "%s%02x"), (i == 0) ? "" : ",", bytes[i]));
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 数据写特征通道
     *
     * @param datas 需要写入的数据
     * @param delay 写入前等待Gatt空闲的最长时间(ms)
     * @return 写操作结果码
     */
    public int writeData(final byte[] datas, final long delay) {

        // Returns CODE_NOT_SUPPORTED for no data and CODE_DISABLED until findCharacteristics has
        // bound the write channel. The 1 returned only means the sending thread started; the
        // outcome of each write is not reported back.
        if (datas == null || datas.length == 0) {
            return CODE_NOT_SUPPORTED;
        }
        if (!characteristicFound || gatt == null || dataCharacteristic == null) {
            return CODE_DISABLED;
        }

        String.format(Locale.ENGLISH, "数据: %s", BleConnectionManager.hexString(datas));

        // The thread writes through the GATT and channel bound now: a disconnect meanwhile clears
        // the fields, and the writes to the closed GATT then fail.
        final BluetoothGatt writeGatt = gatt;
        final BluetoothGattCharacteristic writeChannel = dataCharacteristic;
        // Each call gets its own thread. Locking on the manager makes the calls send one after
        // another, so the chunks of two messages do not interleave.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BleConnectionManager.this) {
                    // delay bounds only the wait before the first chunk; a value of zero or less
                    // sends at once.
                    if (delay > 0) {
                        waitGattReady(writeGatt, delay);
                    }

                    int pos = 0;

                    // 按每包最多20字节分包写入
                    while (pos < datas.length) {
                        // A GATT refuses a write while the previous one is pending, so each later
                        // chunk waits for the previous one's onCharacteristicWrite.
                        if (pos > 0) {
                            waitGattReady(writeGatt, WRITE_TIMEOUT);
                        }

                        // E.g. 45 bytes go as 20, 20 and 5, with a wait of up to WRITE_TIMEOUT
                        // (2000 ms) before the second and third chunks.
                        int writeLen = Math.min(20, datas.length - pos);
                        byte[] buf = new byte[writeLen];

                        for (int i = 0; i < writeLen; i++) {
                            buf[i] = datas[pos++];
                        }

                        writeChannel.setValue(buf);
                        // The flag is raised before the write so the callback cannot clear it
                        // first. A rejected write lowers it again, so the next chunk does not wait
                        // out the full timeout.
                        writePending = true;
                        boolean success = writeGatt.writeCharacteristic(writeChannel);
                        if (!success) {
                            writePending = false;
                        }
                        long time = System.currentTimeMillis();
                        String.format(Locale.ENGLISH, "发送: %5b  %s  %dms", success, hexString(buf), time - lastWriteTime);
                        // lastWriteTime gives the gap between chunks for the log string above.
                        lastWriteTime = time;
                    }
                }
            }
        }).start();
        return 1;
    }

    /**
     * True while a write that writeData sent waits for its onCharacteristicWrite. The reflected
     * field only feeds the log string, and any reflection failure is swallowed.
     */
    private boolean isDeviceBusy(BluetoothGatt gattObj) {
        try {
            String info = "isDeviceBusy: " + (boolean) this.getPrivateField(gattObj, "mDeviceBusy");
        } catch (Exception ex) {
        }
        return writePending;
    }

    /**
     * Polls every 5 ms, so a 2000 ms timeout allows about 400 checks. An interrupt ends the wait
     * early, and a timeout returns without error, so the caller writes anyway.
     */
    private void waitGattReady(BluetoothGatt gattObj, long timeout) {
        long waitStart = System.currentTimeMillis();
        // Leaves the loop at the timeout or as soon as the GATT is not busy.
        while ((System.currentTimeMillis() - waitStart) < timeout && isDeviceBusy(gattObj)) {
            try {
                Thread.sleep(5);
            } catch (Exception ex) {
                break;
            }
        }
    }

    //自定义 写特征值
    public void writeCharacteristic(BluetoothGatt bluetoothGatt, byte[] values, UUID uuidservice, UUID uuidwrite) {
        // Writes the whole array in one call on the caller's thread, without chunking and without
        // raising writePending; the result is only logged.
        if (bluetoothGatt == null) {
            return;
        }
        if (values == null || values.length == 0) {
            return;
        }
        waitGattReady(bluetoothGatt, WRITE_TIMEOUT);
        boolean success = false;
        try {
            // A missing service or characteristic makes the next calls throw a
            // NullPointerException inside the try, which is printed and not passed on.
            BluetoothGattService service = bluetoothGatt.getService(uuidservice);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuidwrite);
            characteristic.setValue(values);
            success = bluetoothGatt.writeCharacteristic(characteristic);
            String info = "writeCharacteristic:" + success + " " + values.length;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * state changes at once on the calling thread, so getState sees the new value before listeners
     * do. mainHandler comes from the no-argument Handler constructor when the singleton was
     * created, so it posts to the looper of the thread that first loaded this class.
     */
    private void setState(final ConnectState connectstate) {
        state = connectstate;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (stateListener != null) {
                    // currentDevice is read when the runnable runs, not when it is posted. After
                    // resetConnection, which clears it before posting, DisCneted can arrive with
                    // null or with a device set after the post.
                    stateListener.onStateChanged(connectstate, currentDevice);
                }
            }
        });
    }

    /*使能通知通道*/
    private void enableNotification(BluetoothGatt mGatt, BluetoothGattCharacteristic characteristic) {
        // Descriptors are written only when local notification was turned on, and
        // ENABLE_NOTIFICATION_VALUE goes to every descriptor of the characteristic.
        if (mGatt.setCharacteristicNotification(characteristic, true)) {
            List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
            if (descriptorList != null && descriptorList.size() > 0) {
                for (BluetoothGattDescriptor descriptor : descriptorList) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    boolean status = mGatt.writeDescriptor(descriptor);
                    String info = "打开通知: " + characteristic.getUuid().toString() + "  " + descriptorList.size() + "  " + (status ? "成功" : "失败");
                }
            }
        }
    }

    /*重置蓝牙连接*/
    private void resetConnection() {
        String info = "复位蓝牙连接   " + LogFormatter.traceInfo() + "  mGatt:" + (gatt != null);

        // disconnect then close releases both the link and the GATT object; the field is nulled so
        // the next connect opens a fresh one.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        // With the channels and currentDevice cleared, writeData returns CODE_DISABLED until a new
        // link binds them; autoReconnect is left as it is.
        dataCharacteristic = null;
        notifyCharacteristic = null;
        currentDevice = null;
        characteristicFound = false;
        setState(ConnectState.DisCneted);
    }


    private void showProgress(String str) {
        // Needs the context from init or checkSupportBle; before that it does nothing.
        if (null == context) return;
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(str);
        progressDialog.show();
    }


    /**
     * Does nothing when no dialog is referenced.
     */
    public void dismissProgress() {
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

        // The value is fetched on the callback thread before posting, so the listener gets the
        // bytes read when the notification arrived.
        final byte[] value = characteristic.getValue();
        super.onCharacteristicChanged(gatt, characteristic);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dataListener != null) {
                    dataListener.onDataReceived(value);
                }
            }
        });
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        String.format(Locale.ENGLISH, "特征通道[%s]读取: %s", characteristic.getUuid(), hexString(value));
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue();
        String.format(Locale.ENGLISH, "特征通道[%s]写 : %s", characteristic.getUuid(), hexString(value));
        // Cleared for any status, success or not, which releases the chunk waiting in
        // waitGattReady.
        writePending = false;
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        super.onConnectionStateChange(gatt, status, newState);
        // newState is examined only for a successful status; any other status is handled as a lost
        // link below, whatever newState says.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // characteristicFound holds whether the discovery request was accepted, and
                    // onServicesDiscovered sets the final value. Cneted is posted before the
                    // channels are known.
                    boolean res = gatt.discoverServices();
                    String connectedInfo = "蓝牙: 获取服务 " + res;
                    characteristicFound = res;
                    setState(ConnectState.Cneted);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    String disconnectedInfo = "蓝牙: 断开   " + autoReconnect + "  status:" + status;
                    characteristicFound = false;

                    dataCharacteristic = null;
                    notifyCharacteristic = null;

                    // The dropped GATT is closed, and the field is cleared only if it still points
                    // at that GATT, so a GATT opened since is left alone.
                    gatt.close();

                    if (this.gatt == gatt) {
                        this.gatt = null;
                    }

                    // connect sees this.gatt as null and opens a new GATT for currentDevice,
                    // posting Cneting.
                    if (autoReconnect && currentDevice != null) {
                        connect(currentDevice);
                    }
                    // No reconnect opened a GATT (none asked for, or Bluetooth is off): the link
                    // is gone.
                    if (this.gatt == null) {
                        setState(ConnectState.DisCneted);
                    }
                    break;
                default:
                    // Connecting and disconnecting transitions are logged and not acted on.
                    String errorInfo = "Error onConnectionStateChange: 连接异常:" + newState + "   status:" + status;
                    break;
            }
        } else {
            // Same cleanup as a disconnect with a success status: close, forget the channels,
            // reconnect while autoReconnect holds, otherwise post DisCneted.
            characteristicFound = false;

            dataCharacteristic = null;
            notifyCharacteristic = null;
            gatt.close();

            if (this.gatt == gatt) {
                this.gatt = null;
            }

            if (autoReconnect && currentDevice != null) {
                connect(currentDevice);
            }
            if (this.gatt == null) {
                setState(ConnectState.DisCneted);
            }
            String errorInfo = "Error onConnectionStateChange: 连接异常:" + newState + "   status:" + status;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Returns early for a null descriptor or value; the status and bytes feed a log string.
        if (descriptor == null) {
            return;
        }
        byte[] data = descriptor.getValue();
        if (data == null) {
            return;
        }
        String info = "打开通知 state:" + status + "  data:" + LogFormatter.formatBytes(null, true, data, data.length);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Arrays.equals(data, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
    }

    /**
     * Logs every characteristic, then binds each channel this service holds. In the loop over all
     * services a service without a channel leaves the one an earlier service bound.
     */
    private void logCharacteristics(BluetoothGatt gatt, BluetoothGattService service) {
        List<BluetoothGattCharacteristic> chList = service.getCharacteristics();
        // 分析特征通道的类型
        int cidx = 1;
        // cidx numbers the channels from 1 for the [n/total] log form.
        for (BluetoothGattCharacteristic ch : chList) {
            int property = ch.getProperties();
            Logger.info(LOG_TAG, "特征通道[%d/%d]: %s   属性[0x%02x]:%s", cidx, chList.size(), ch.getUuid(), property, describeProperties(property));
            cidx++;
        }
        // 打开通知
        BluetoothGattCharacteristic write = service.getCharacteristic(CHARACTERISTIC_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
        if (write != null) {
            dataCharacteristic = write;
        }
        if (notify != null) {
            notifyCharacteristic = notify;
            enableNotification(gatt, notifyCharacteristic);
        }
    }

    /*查找指定的特征通道，未找到时复位连接*/
    private void findCharacteristics(BluetoothGatt gatt, BluetoothGattService service) {
        // dataCharacteristic takes the lookup result, so a service without the write channel
        // leaves it null before the reset.
        dataCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
        if (dataCharacteristic == null) {
            characteristicFound = false;
            // Listeners get NoChChanl, then DisCneted from resetConnection, which also closes the
            // GATT and clears currentDevice.
            setState(ConnectState.NoChChanl);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                String info = "BluetoothGattCharacteristic: " + ch.getUuid() + "  属性:" + ch.getProperties();
            }
            Logger.error(LOG_TAG, "指定特征通道: 未发现 [%s]", CHARACTERISTIC_UUID.toString());
            resetConnection();
            return;
        }
        // Only the write channel is required; notifications are enabled when the notify channel
        // exists.
        notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
        if (notifyCharacteristic != null) {
            enableNotification(gatt, notifyCharacteristic);
        }
        // Posts Cneted again and sets characteristicFound, which is the flag writeData checks.
        setState(ConnectState.Cneted);
        characteristicFound = true;
        String info = "找到指定特征通道: " + dataCharacteristic.getUuid() + "  属性:" + dataCharacteristic.getProperties();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // The service with SERVICE_UUID is used when present, and the link is reset when it lacks
        // the write channel. Otherwise every service is logged and searched.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            if (service != null) {
                String info = "获取指定服务特征: " + service.getUuid().toString();
                findCharacteristics(gatt, service);
            } else {
                List<BluetoothGattService> serviceList = gatt.getServices();
                int sidx = 1;
                for (BluetoothGattService ser : serviceList) {
                    Logger.info(LOG_TAG, "获取全部服务特征[%d/%d]: %s", sidx, serviceList.size(), ser.getUuid().toString());
                    logCharacteristics(gatt, ser);
                    sidx++;
                }
            }
        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
            // Write-not-permitted goes to errorListener on this callback thread, and
            // characteristicFound is cleared while the GATT stays open. Other failure statuses
            // change nothing.
            if (errorListener != null) {
                errorListener.onAuthFailed(gatt.getDevice());
            }
            characteristicFound = false;
        }
        super.onServicesDiscovered(gatt, status);
    }

    /**
     * Returns the value setState stored, which can be ahead of what stateListener has been told.
     */
    public ConnectState getState() {
        return state;
    }

    /**
     * Reads currentDevice, which a drop keeps and resetConnection clears, so this can name a
     * device that is not connected; null without one.
     */
    public String getConnectedAddress() {
        return (currentDevice != null && currentDevice.device != null ? currentDevice.device.getAddress() : null);
    }

    public String getConnectedName() {
        return (currentDevice != null && currentDevice.device != null ? currentDevice.device.getName() : null);
    }

    /**
     * Any code without an entry gives null, including CODE_NOT_INIT and the 1 that checkSupportBle
     * can return.
     */
    public String getErrorMessage(int code) {
        return MESSAGES.get(code);
    }

    /**
     * E.g. 0x1A, that is READ 0x02, WRITE 0x08 and NOTIFY 0x10, gives 读|写|通知. Set bits appear in
     * this fixed order separated by |, and 0 gives an empty string.
     */
    public String describeProperties(int property) {
        StringBuffer sb = new StringBuffer();
        if ((property & BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "广播");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "读");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "写回");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "写");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "通知");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "标识");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "写签");
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
            sb.append((sb.length() > 0 ? "|" : "") + "扩展");
        }
        return sb.toString();
    }

    /**
     * 获取私有变量/Object的值
     *
     * @param object   目标对象
     * @param property 字段名
     * @return 字段的值
     * @throws IllegalAccessException
     * @throws NoSuchFieldException
     */
    public Object getPrivateField(Object object, String property) throws IllegalAccessException, NoSuchFieldException {
        // getDeclaredField searches only the runtime class itself, not its superclasses, so a
        // field declared higher up throws NoSuchFieldException, which isDeviceBusy swallows.
        Field field = object.getClass().getDeclaredField(property);
        field.setAccessible(true);
        return field.get(object);
    }

}

/*
 * Encodes and decodes the car's frames and keeps the rides and their totals on the phone. parse
 * fills the shared mState and mDevInFo from incoming frames, while stateFrame, devInfoFrame and
 * command build frames with the same layout and checksum. Record reads and writes one ride file,
 * and lxStatistics sums one day's files. Statis keeps the all-time totals and the set of car
 * addresses in PrefsStore, which needs init to have supplied a context first.
 */
package com.lxPro;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.FileUtils;
import unnamed.PrefsStore;

/**
 * The car's protocol and the rides kept on the phone.
 * <p>
 * Frames, little-endian, at most 20 bytes: head 0xA5, a type byte, the payload, and a last byte
 * that is the sum of all the others &amp; 0xFF.
 * <ul>
 * <li>telemetry (0x01, car to phone): speed uint16 in 0.1 km/h, battery level 0..8, throttle 0..100 %,
 * turn int8 -100..100 (positive = left), flags (bit0 lights, bit1 RC control, bit2 GPS fix,
 * bit3 GPS good), satellites, latitude int32 and longitude int32 in 1e-6 degrees;</li>
 * <li>device info (0x02, car to phone): battery time uint32 s, operating time uint32 s;</li>
 * <li>commands (0x81 lights, 0x82 RC control, phone to car): one byte, 0 or 1.</li>
 * </ul>
 * Rides: one text file per ride in getUserRecordFolder, named by its start time
 * (yyyyMMddHHmmssSS) with the suffix .rec; a header line with the region, then one line per point:
 * time ms, latitude, longitude, speed km/h, distance km.
 */
public class lxMjxCarPro {
    public static final int HEAD = 0xA5;
    public static final int TYPE_STATE = 0x01;
    public static final int TYPE_DEV_INFO = 0x02;
    public static final int CMD_LIGHTS = 0x81;
    public static final int CMD_RC = 0x82;
    /**
     * 18 = head, type, 15 payload bytes (speed 2, battery, throttle, turn, flags, satellites,
     * latitude 4, longitude 4) and the checksum.
     */
    public static final int STATE_LEN = 18;
    /**
     * 11 = head, type, two 4-byte times and the checksum.
     */
    public static final int DEV_INFO_LEN = 11;
    public static final String RECORD_SUFFIX = ".rec";

    private static final String CARS_KEY = "eCarsSeenKey";
    private static final String HST_TMS_KEY = "eTotalHstTmsKey";
    private static final String HST_DIST_KEY = "eTotalHstDistKey";
    private static final String HST_SPEED_KEY = "eMaxHstSpeedKey";

    /**
     * Created eagerly; every screen shares this instance and its state.
     */
    private static final lxMjxCarPro INSTANCE = new lxMjxCarPro();

    /** The last telemetry received. */
    public final State mState = new State();
    public final DevInFo mDevInFo = new DevInFo();
    public final Statis mStatis = new Statis();
    /**
     * The application context is kept rather than the caller's, so no activity is held past its
     * life; null until init.
     */
    private Context context = null;

    public static lxMjxCarPro getInstance() {
        return INSTANCE;
    }

    /** Gives the history totals their store; the application calls it once. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public static class State {
        public double speed = 0;        // km/h
        public int battery = 0;         // 0..8
        public float throttle = 0;      // 0..1
        public float turn = 0;          // -1..1, positive = left
        public boolean lights = false;
        public boolean rcCtrl = false;
        public boolean gpsFix = false;
        public boolean gpsGood = false;
        public int satellites = 0;
        public double latitude = 0;
        public double longitude = 0;
    }

    public static class DevInFo {
        public long batTms = 0;         // s
        public long optTms = 0;         // s
    }

    private static int checksum(byte[] frame, int length) {
        int sum = 0;
        // Worked example: the lights-on command starts {0xA5, 0x81, 0x01}, which sums to 0x127,
        // and & 0xFF leaves 0x27 as its last byte.
        for (int i = 0; i < length; i++) sum += frame[i] & 0xFF;
        return sum & 0xFF;
    }

    private static int u8(byte[] b, int i) {
        return b[i] & 0xFF;
    }

    private static int le16(byte[] b, int i) {
        return u8(b, i) | u8(b, i + 1) << 8;
    }

    /**
     * The upper half shifted by 16 fills the sign bit, so a negative coordinate written by put32
     * reads back negative. Callers that need an unsigned value mask with 0xFFFFFFFFL.
     */
    private static int le32(byte[] b, int i) {
        return le16(b, i) | le16(b, i + 2) << 16;
    }

    private static void put16(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >> 8);
    }

    /**
     * The (int) casts keep the low 32 bits, so both a negative coordinate and an unsigned time up
     * to 0xFFFFFFFF fit.
     */
    private static void put32(byte[] b, int i, long v) {
        put16(b, i, (int) v);
        put16(b, i + 2, (int) (v >> 16));
    }

    /**
     * Only head and type are set; the payload and the checksum byte stay 0 until they are filled
     * and sealed.
     */
    private static byte[] frame(int type, int length) {
        byte[] f = new byte[length];
        f[0] = (byte) HEAD;
        f[1] = (byte) type;
        return f;
    }

    /**
     * Must run last, after every payload byte is written.
     */
    private static byte[] seal(byte[] f) {
        f[f.length - 1] = (byte) checksum(f, f.length - 1);
        return f;
    }

    /**
     * Decodes a frame from the car into mState or mDevInFo. Returns its type, or -1 when the
     * frame is refused (wrong head, type, length or checksum) and nothing changes.
     */
    public int parse(byte[] data) {
        // Three bytes is the shortest frame with head, type and checksum; null and shorter input
        // are refused before anything else is read.
        if (data == null || data.length < 3 || u8(data, 0) != HEAD) return -1;
        // The checksum covers every byte but the last, whatever the type, and is checked before
        // the type is read.
        if (u8(data, data.length - 1) != checksum(data, data.length - 1)) return -1;
        int type = u8(data, 1);
        // A known type with the wrong length is refused too, so no field is read past the frame's
        // end.
        if (type == TYPE_STATE && data.length == STATE_LEN) {
            State s = mState;
            // Example: a raw speed of 123 gives 12.3 km/h.
            s.speed = le16(data, 2) / 10.0;
            s.battery = u8(data, 4);
            s.throttle = u8(data, 5) / 100f;
            // data[6] is read signed, so the byte 0x9C (-100) gives -1.0, fully right.
            s.turn = data[6] / 100f;
            int flags = u8(data, 7);
            s.lights = (flags & 1) != 0;
            s.rcCtrl = (flags & 2) != 0;
            s.gpsFix = (flags & 4) != 0;
            s.gpsGood = (flags & 8) != 0;
            s.satellites = u8(data, 8);
            s.latitude = le32(data, 9) / 1e6;
            s.longitude = le32(data, 13) / 1e6;
            return type;
        }
        if (type == TYPE_DEV_INFO && data.length == DEV_INFO_LEN) {
            // The mask makes the 32-bit times unsigned.
            mDevInFo.batTms = le32(data, 2) & 0xFFFFFFFFL;
            mDevInFo.optTms = le32(data, 6) & 0xFFFFFFFFL;
            return type;
        }
        // Any other type or length ends here.
        return -1;
    }

    /** The telemetry frame that carries s. */
    public static byte[] stateFrame(State s) {
        byte[] f = frame(TYPE_STATE, STATE_LEN);
        put16(f, 2, (int) Math.round(s.speed * 10));
        f[4] = (byte) s.battery;
        // Throttle 0..1 scales to a byte 0..100; turn -1..1 scales to -100..100 as a signed byte.
        f[5] = (byte) Math.round(s.throttle * 100);
        f[6] = (byte) Math.round(s.turn * 100);
        f[7] = (byte) ((s.lights ? 1 : 0) | (s.rcCtrl ? 2 : 0) | (s.gpsFix ? 4 : 0) | (s.gpsGood ? 8 : 0));
        f[8] = (byte) s.satellites;
        // Coordinates go out as rounded millionths of a degree, the scale parse divides by.
        put32(f, 9, Math.round(s.latitude * 1e6));
        put32(f, 13, Math.round(s.longitude * 1e6));
        return seal(f);
    }

    public static byte[] devInfoFrame(long batTms, long optTms) {
        byte[] f = frame(TYPE_DEV_INFO, DEV_INFO_LEN);
        put32(f, 2, batTms);
        put32(f, 6, optTms);
        return seal(f);
    }

    /** A command (CMD_LIGHTS or CMD_RC) switching that function on or off. */
    public static byte[] command(int type, boolean on) {
        // Four bytes: head, the command as type, the on/off byte and the checksum.
        byte[] f = frame(type, 4);
        f[2] = (byte) (on ? 1 : 0);
        return seal(f);
    }

    /** The command in a frame written to the car: {type, 0 or 1}, or null when it is not one. */
    public static int[] parseCommand(byte[] data) {
        // Only a four-byte frame with the right head and checksum is accepted; type and value are
        // returned without further checks.
        if (data == null || data.length != 4 || u8(data, 0) != HEAD || u8(data, 3) != checksum(data, 3)) return null;
        return new int[]{u8(data, 1), u8(data, 2)};
    }

    /** Notes a car that connected, for the car count of the statistics. */
    public void noteCar(String address) {
        if (TextUtils.isEmpty(address)) return;
        Set<String> cars = carsSeen();
        // Only a new address rewrites the stored list; a repeated one changes nothing.
        if (cars.add(address)) PrefsStore.put(context, CARS_KEY, TextUtils.join(",", cars));
    }

    private Set<String> carsSeen() {
        String joined = (String) PrefsStore.get(context, CARS_KEY, "");
        Set<String> cars = new HashSet<>();
        // The join and split both use a comma, so the stored list reads back as the same set.
        if (!TextUtils.isEmpty(joined)) cars.addAll(Arrays.asList(joined.split(",")));
        return cars;
    }

    public static String getUserRecordFolder(Context context) {
        // Creates the folder if needed before returning its path.
        String dir = FileUtils.getAppDir(context, "Record/");
        FileUtils.mkdirs(dir);
        return dir;
    }

    /** The history totals of every ride closed on this phone, and the number of cars seen. */
    public class Statis {
        public int getCarCount() {
            return carsSeen().size();
        }

        public long getTotalHstTms() {
            return (Long) PrefsStore.get(context, HST_TMS_KEY, 0L);
        }

        public double getTotalHstDist() {
            return (Float) PrefsStore.get(context, HST_DIST_KEY, 0f);
        }

        public double getMaxHstSpeed() {
            return (Float) PrefsStore.get(context, HST_SPEED_KEY, 0f);
        }

        /**
         * Each total is read, combined with the ride and written back: time and distance add up,
         * and the top speed keeps the larger value.
         */
        public void addRecord(Record record) {
            PrefsStore.put(context, HST_TMS_KEY, getTotalHstTms() + record.getTotalTms());
            PrefsStore.put(context, HST_DIST_KEY, (float) (getTotalHstDist() + record.getTotalDist()));
            PrefsStore.put(context, HST_SPEED_KEY, (float) Math.max(getMaxHstSpeed(), record.getMaxSpeed()));
        }
    }

    /** One ride: read from its file, or new and written by save. */
    public static class Record {
        public static class Point {
            public final long time;
            public final double latitude, longitude, speed, distance;

            public Point(long time, double latitude, double longitude, double speed, double distance) {
                this.time = time;
                this.latitude = latitude;
                this.longitude = longitude;
                this.speed = speed;
                this.distance = distance;
            }
        }

        /**
         * Set once; read, save and del all use this file.
         */
        private final String path;
        private final List<Point> points = new ArrayList<>();
        private String region = "";
        /**
         * False when the name lacks the suffix or a start time, or when the file can't be read.
         */
        private boolean ok = false;
        /**
         * Taken from the file name, not from any point.
         */
        private final Calendar start = Calendar.getInstance();

        /** isNew starts an empty ride at path; otherwise the file at path is read. */
        public Record(String path, boolean isNew) {
            this.path = path;
            String name = new File(path).getName();
            try {
                // A name without the suffix leaves ok false and start at the current time.
                if (!name.endsWith(RECORD_SUFFIX)) return;
                // The name without its suffix must match the pattern; a ParseException ends in the
                // catch and leaves ok false.
                start.setTime(new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.ENGLISH)
                        .parse(name.substring(0, name.length() - RECORD_SUFFIX.length())));
                // A new ride is ok without a file; an old one is ok only if read succeeds. A bad
                // number in the file throws a RuntimeException, which also leaves ok false.
                ok = isNew || read();
            } catch (ParseException | IOException | RuntimeException e) {
                ok = false;
            }
        }

        private boolean read() throws IOException {
            try (BufferedReader in = new BufferedReader(new FileReader(path))) {
                // The first line is the region; an empty file is not a ride.
                String line = in.readLine();
                if (line == null) return false;
                region = line;
                while ((line = in.readLine()) != null) {
                    // Blank lines are skipped; a line without exactly five comma-separated fields
                    // makes the whole read fail.
                    if (line.isEmpty()) continue;
                    String[] v = line.split(",");
                    if (v.length != 5) return false;
                    points.add(new Point(Long.parseLong(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]),
                            Double.parseDouble(v[3]), Double.parseDouble(v[4])));
                }
            }
            return true;
        }

        public void addPoint(long time, double latitude, double longitude, double speed, double distance) {
            points.add(new Point(time, latitude, longitude, speed, distance));
        }

        public void setRegion(String region) {
            // Newlines become spaces, so the region stays on the single header line that read
            // takes.
            this.region = region == null ? "" : region.replace('\n', ' ');
        }

        /** Writes the whole ride to its file. */
        public boolean save() {
            try (Writer out = new FileWriter(path)) {
                out.write(region + "\n");
                // Locale.ENGLISH keeps '.' as the decimal point, so the comma split in read still
                // finds five fields.
                for (Point p : points) {
                    out.write(String.format(Locale.ENGLISH, "%d,%.7f,%.7f,%.2f,%.5f\n",
                            p.time, p.latitude, p.longitude, p.speed, p.distance));
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        public boolean del() {
            return new File(path).delete();
        }

        public boolean isOk() {
            return ok;
        }

        public String getPath() {
            return path;
        }

        public String getRegion() {
            return region;
        }

        public List<Point> getPoints() {
            return points;
        }

        public int getYear() {
            return start.get(Calendar.YEAR);
        }

        /** 1 to 12. */
        public int getMonth() {
            return start.get(Calendar.MONTH) + 1;
        }

        public int getDay() {
            return start.get(Calendar.DAY_OF_MONTH);
        }

        public long getTotalTms() {
            // Time from the first to the last point in ms; fewer than two points give 0.
            return points.size() < 2 ? 0 : points.get(points.size() - 1).time - points.get(0).time;
        }

        public double getTotalDist() {
            // Each point's distance is a running total, so the ride's distance is the last value
            // minus the first.
            return points.size() < 2 ? 0 : points.get(points.size() - 1).distance - points.get(0).distance;
        }

        public double getMaxSpeed() {
            double max = 0;
            for (Point p : points) max = Math.max(max, p.speed);
            return max;
        }

        /** km/h over the whole ride; 0 for a ride without time. */
        public double getAvgSpeed() {
            long tms = getTotalTms();
            // Example: 2 km over 600000 ms gives 2 / (600000 / 3600000) = 12 km/h.
            return tms == 0 ? 0 : getTotalDist() / (tms / 3600000.0);
        }

        @Override
        public String toString() {
            return "Record{" + new File(path).getName() + ", points=" + points.size() + ", region=" + region + '}';
        }
    }

    /** One day's totals, from that day's ride files. */
    public static class lxStatistics {
        private long totalDayTms = 0;
        private double totalDayDist = 0;
        private double maxDaySpeed = 0;
        private String region = "";

        /** yyyyMMdd as a number, the prefix of that day's ride files. */
        public static int dateInt(int year, int month, int day) {
            // Month and day take two digits each, so month 3 and day 5 end the number in 0305.
            return (year * 100 + month) * 100 + day;
        }

        /**
         * Adds that day's rides to the totals this object already holds. A null listing from a
         * missing or unreadable folder adds nothing.
         */
        public void onCreate(Context context, int dateInt) {
            File[] files = new File(getUserRecordFolder(context)).listFiles();
            if (files == null) return;
            // Zero-padded to eight digits to match the start of the file names.
            String prefix = String.format(Locale.ENGLISH, "%08d", dateInt);
            // Names begin with the start time, so sorting by name orders rides by time, and the
            // last ride with a region supplies it.
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().startsWith(prefix)) continue;
                Record record = new Record(file.getPath(), false);
                // Files that fail to parse are skipped and not counted.
                if (!record.isOk()) continue;
                totalDayTms += record.getTotalTms();
                totalDayDist += record.getTotalDist();
                maxDaySpeed = Math.max(maxDaySpeed, record.getMaxSpeed());
                if (!TextUtils.isEmpty(record.getRegion())) region = record.getRegion();
            }
        }

        public long getTotalDayTms() {
            return totalDayTms;
        }

        public double getTotalDayDist() {
            return totalDayDist;
        }

        public double getMaxDaySpeed() {
            return maxDaySpeed;
        }

        public String getRegion() {
            return region;
        }
    }
}

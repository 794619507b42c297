/*
 * Holds one detected beacon, parsed from a BLE scan record or decoded from a 19-byte block, along
 * with the state used to follow it over time. That state is a smoothed rssi, lastSeen and
 * missCount for presence, and lastNotify to throttle notifications. checkMissed, shouldNotify and
 * update are called repeatedly on the same instance, while the static parsers create new ones.
 */
package com.cyrevik.androidsdk;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;
import java.util.UUID;

public class Beacon implements Comparable {

    protected static final byte[] IBEACON_PREFIX = new byte[]{(byte) 0x4C, (byte) 0x00, (byte) 0x02, (byte) 0x15};

    /**
     * Lowercase hex of the last payload given to setPayload, with trailing zero bytes dropped.
     */
    String payloadHex;

    int major, minor, rssi, txPower;
    long lastSeen;
    private String uuid;
    private String regionId;
    public String uid;
    public String tag;
    public String label;

    /**
     * Starts at 2, so the first checkMissed within 10 s of creation reports an entry.
     */
    public int missCount;
    long lastEntered;
    private long lastNotify;
    private int proximity;
    int flags;

    public Beacon() {
        long now = System.currentTimeMillis();
        missCount = 2;
        lastSeen = now;
        lastNotify = now;
        lastEntered = now;
    }

    /**
     * The uuid is upper-cased to match the form uuidFrom produces for parsed beacons.
     */
    protected Beacon(String uuid, int major, int minor, int txPower, int flags) {
        this.uuid = uuid.toUpperCase();
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.flags = flags;
        long now = System.currentTimeMillis();
        missCount = 2;
        lastSeen = now;
        lastNotify = now;
        lastEntered = now;
    }

    private static int unsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Little-endian: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513.
     */
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (unsigned(b0)) + (unsigned(b1) << 8) + (unsigned(b2) << 16) + (unsigned(b3) << 24);
    }

    // Shifts right by 5, filling the upper bits when any bit from 31 upwards is set
    private static long shiftMix(long val) {
        long signBits = -2147483648L;
        long result = 0xFFFFFFFFL & val >> 5;
        if ((val & ~0x7FFFFFFFL) != 0L) {
            for (int i = 0; i < 5; i++) {
                result |= signBits;
                signBits >>= 1;
            }
        }
        return result;
    }

    /**
     * One round step: subtracts from o the XOR of three terms built from sum, the constants and n,
     * keeping the low 32 bits.
     */
    private static long mix(long sum, long o, long r, long p, long n) {
        return 0xFFFFFFFFL & o - ((sum << 4) + r ^ sum + n ^ shiftMix(sum) + p);
    }

    /**
     * Accepts only a 19-byte block and reads its first eight bytes as two little-endian words.
     * Each of 32 rounds updates z, then y, while sum steps down, and the results become major (y)
     * and minor (z) of a beacon with a fixed uuid and zero txPower and flags. Any other input
     * gives null.
     */
    static Beacon decodeBlock(byte[] encryptedBlock) {
        Beacon beacon = null;
        if (encryptedBlock != null && encryptedBlock.length == 19) {
            long y = bytesToInt(encryptedBlock[0], encryptedBlock[1], encryptedBlock[2], encryptedBlock[3]);
            long z = bytesToInt(encryptedBlock[4], encryptedBlock[5], encryptedBlock[6], encryptedBlock[7]);

            long sum = 0xC6EF3720L;
            for (int i = 0; i < 32; ++i) {
                z = mix(y, z, 188856, 177756, sum);
                y = mix(z, y, 123456, 129996, sum);
                sum = 0xFFFFFFFFL & sum - 0x9E3779B9;
            }
            String uuid = "e6f0073d-d118-4667-985a-0e511c11d560";
            beacon = new Beacon(uuid, (int) y, (int) z, 0, 0);
        }
        return beacon;
    }

    /**
     * Walks at most the first two length-prefixed structures and takes one whose length byte is 26
     * and whose byte four past it is 0x02, setting its rssi from the argument. Example: a record
     * starting 0x02 skips to index 3. Returns null when nothing matches or the offset leaves the
     * array.
     */
    public static Beacon parse(byte[] scanRecord, int rssi) {
        int startByte = 0;

        for (byte a = 0; a < 2; a = (byte) (a + 1)) {
            if (startByte < 0 || startByte >= scanRecord.length) {
                return null;
            }
            if ((scanRecord[startByte] != (byte) 26)) {
                startByte = startByte + scanRecord[startByte] + 1;
                continue;
            }
            if (!matchAt(scanRecord, startByte + IBEACON_PREFIX.length, new byte[]{(byte) 0x02})) {
                startByte = startByte + scanRecord[startByte] + 1;
                continue;
            }

            Beacon beacon = parseAt(scanRecord, startByte);
            if (beacon != null) {
                beacon.rssi = rssi;
            }
            return beacon;
        }
        return null;
    }

    private static boolean matchAt(final byte[] buffer, final int start, final byte[] pattern) {
        // Also rejects a start past the buffer's end, since the remaining length is then negative.
        if (pattern.length > buffer.length - start) {
            return false;
        }

        for (int offset = 0; offset < pattern.length; offset++) {
            if (buffer[start + offset] != pattern[offset]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Needs 27 bytes from startByte: the uuid at offsets 6 to 21, major at 22 to 23 and minor at
     * 24 to 25 (both big-endian), and txPower at 26 as a signed byte.
     */
    private static Beacon parseAt(final byte[] scanRecord, final int startByte) {
        if (startByte < 0 || scanRecord.length - startByte < 27) {
            return null;
        }
        final Beacon iBeacon = new Beacon();
        byte[] proximityUuidBytes = new byte[16];
        System.arraycopy(scanRecord, startByte + 6, proximityUuidBytes, 0, proximityUuidBytes.length);
        iBeacon.uuid = uuidFrom(proximityUuidBytes);

        final int majorHigh = scanRecord[startByte + 22] & 0xff;
        final int majorLow = scanRecord[startByte + 23] & 0xff;
        iBeacon.major = majorHigh << 8 | majorLow;

        final int minorHigh = scanRecord[startByte + 24] & 0xff;
        final int minorLow = scanRecord[startByte + 25] & 0xff;
        iBeacon.minor = minorHigh << 8 | minorLow;

        if (iBeacon.major < 0 || iBeacon.major >= 65536 || iBeacon.minor < 0 || iBeacon.minor >= 65536)
            return null;

        iBeacon.txPower = scanRecord[startByte + 26] /*txPower*/;
        // Flags are read only when offset 55 exists and offset 49 holds 0x0D; otherwise they stay
        // 0.
        if (scanRecord.length - startByte > 55 && scanRecord[startByte + 49] == (byte) 0x0D) {
            iBeacon.flags = scanRecord[startByte + 55];
        }
        return iBeacon;
    }

    /**
     * Each byte gets 0x100 added before formatting, so substring(1) keeps two digits: 0x0A becomes
     * "10a", then "0a". Null gives an empty string.
     */
    public static String toHex(final byte[] bytes) {
        if (bytes == null) return "";
        final StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(Integer.toHexString((b & 0xFF) + 0x100).substring(1));
        }
        return result.toString();
    }

    @NonNull
    private static String uuidFrom(byte[] data) {
        final LongBuffer fff = ByteBuffer.wrap(data).asLongBuffer();
        return new UUID(fff.get(0), fff.get(1)).toString().toUpperCase();
    }

    /**
     * Example: {1, 0, 2, 0, 0} becomes {1, 0, 2}; all zeros give an empty array.
     */
    private byte[] trimTrailingZeros(final byte[] data) {
        int i = data.length;
        while (i > 0 && data[i - 1] == 0) --i;
        return Arrays.copyOf(data, i);
    }

    protected int getTxPower() {
        return txPower;
    }

    /**
     * Returns 1 when this beacon is stronger, -1 when it is weaker, and 0 when both rssi values
     * are equal.
     */
    public int compareRssi(Beacon oBeacon) {
        return Integer.compare(rssi, oBeacon.rssi);
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public void setRegionId(String rid) {
        this.regionId = rid;
    }

    protected int getMajor() {
        return major;
    }

    /**
     * Blends rssi 70/30 toward the new reading, so -70 and -60 give about -67 (the cast truncates
     * toward zero), and takes flags and proximity unchanged from the new reading.
     */
    public void update(Beacon beacon) {
        this.rssi = (int) (this.rssi * 0.7 + beacon.rssi * 0.3);
        this.flags = beacon.flags;
        this.lastSeen = System.currentTimeMillis();
        this.proximity = beacon.getProximity();
    }

    protected int getMinor() {
        return minor;
    }

    void setPayload(final byte[] payload) {
        this.payloadHex = toHex(trimTrailingZeros(payload));
    }

    /**
     * Orders by ascending rssi, so sorting puts the weakest beacon first; a non-Beacon argument
     * throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareRssi((Beacon) o);
    }

    public int getRssi() {
        return rssi;
    }

    public int getProximity() {
        return proximity;
    }

    protected long getLastSeen() {
        return lastSeen;
    }

    protected String getUuid() {
        return uuid;
    }

    /**
     * Codes 0, 1 and 2 name the three ranges; anything else is unknown.
     */
    public String getProximityName() {
        switch (proximity) {
            case 0:
                return "immediate";
            case 1:
                return "near";
            case 2:
                return "far";
            default:
                return "unknown";
        }
    }

    /**
     * Returns 1 when the beacon is seen within 10 s after two or more misses; that counts as an
     * entry and also resets lastEntered and lastNotify. Returns 0 when it is seen and still
     * present, 2 on the second consecutive miss, and -1 on any other miss, including misses after
     * the second.
     */
    public int checkMissed() {
        if (System.currentTimeMillis() - lastSeen < 10000) {
            if (missCount >= 2) {
                missCount = 0;
                lastEntered = lastNotify = System.currentTimeMillis();
                return 1;
            } else {
                missCount = 0;
                return 0;
            }
        } else {
            ++missCount;
            if (missCount == 2) {
                return 2;
            }
        }
        return -1;
    }

    public String getRegionId() {
        return regionId;
    }

    /**
     * True at most once per minute, stamping lastNotify when it fires. Because lastNotify starts
     * at creation or at an entry, the first true comes a minute after either.
     */
    boolean shouldNotify() {
        if (System.currentTimeMillis() < lastNotify + 60 * 1000) return false;
        lastNotify = System.currentTimeMillis();
        return true;
    }

    /**
     * A null uid, tag or label appears as "null" in the key.
     */
    public String toKey() {
        return String.format("%s,%d,%d;%s%s;%s", uuid, major, minor, uid, tag, label);
    }

    boolean hasRegionId() {
        return regionId != null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Beacon{");
        sb.append("uuid=").append(uuid);
        sb.append(", major=").append(major);
        sb.append(", minor=").append(minor);
        sb.append(", txPower=").append(txPower);
        sb.append(", rssi=").append(rssi);
        sb.append('}');
        return sb.toString();
    }
}

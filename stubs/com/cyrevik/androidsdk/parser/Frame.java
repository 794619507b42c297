// Stand-in for the beacon SDK's Frame: the service data of a BLE advertisement, read from its
// length-type-value structures (16-, 32- and 128-bit service data).
package com.cyrevik.androidsdk.parser;

import android.os.ParcelUuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Frame {
    private static final long BASE_LSB = 0x800000805F9B34FBL;

    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

    private Frame() {
    }

    /** Null for a null record or one without a complete structure. */
    public static Frame parse(byte[] scanRecord) {
        if (scanRecord == null) return null;
        Frame frame = new Frame();
        boolean any = false;
        int pos = 0;
        while (pos < scanRecord.length) {
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) break;
            int type = scanRecord[pos + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, pos + 2, pos + 1 + length);
            any = true;
            int uuidLength = type == 0x16 ? 2 : type == 0x20 ? 4 : type == 0x21 ? 16 : 0;
            if (uuidLength > 0 && data.length >= uuidLength) {
                frame.serviceData.put(uuidOf(data, uuidLength), Arrays.copyOfRange(data, uuidLength, data.length));
            }
            pos += 1 + length;
        }
        return any ? frame : null;
    }

    /** Little-endian short uuids are placed in the Bluetooth base uuid. */
    private static ParcelUuid uuidOf(byte[] data, int length) {
        if (length == 16) {
            long msb = 0, lsb = 0;
            for (int i = 15; i >= 8; i--) msb = (msb << 8) | (data[i] & 0xFF);
            for (int i = 7; i >= 0; i--) lsb = (lsb << 8) | (data[i] & 0xFF);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long value = 0;
        for (int i = length - 1; i >= 0; i--) value = (value << 8) | (data[i] & 0xFF);
        return new ParcelUuid(new UUID((value << 32) | 0x1000L, BASE_LSB));
    }

    /** The data after the uuid, or null. */
    public byte[] getServiceData(ParcelUuid uuid) {
        return serviceData.get(uuid);
    }
}

// Stand-in for the beacon SDK's FrameParser: reads Eddystone service data (uuid 0xFEAA): a UID
// frame gives a beacon (namespace as uid, instance as tag), URL and TLM frames give the
// registration info reported with the beacon of the same device.
package com.cyrevik.androidsdk.parser;

import android.os.ParcelUuid;

import com.cyrevik.androidsdk.Beacon;

import java.util.Arrays;

public final class FrameParser {
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private FrameParser() {
    }

    public static class Registration {
        public String url;
        public int txPower;
        public int batteryMillivolts = -1;
        public float temperature = Float.NaN;
        public long advertisingCount = -1;
        /** Time since power-up in 0.1 s. */
        public long uptime = -1;
    }

    /** The Eddystone service data, or null. */
    public static byte[] extractPayload(Frame frame) {
        byte[] payload = frame.getServiceData(EDDYSTONE);
        return payload != null && payload.length > 0 ? payload : null;
    }

    /** A beacon for a UID frame (type 0x00), else null. */
    public static Beacon parseBeacon(byte[] payload) {
        if (payload.length < 18 || payload[0] != 0x00) return null;
        Beacon beacon = new Beacon();
        beacon.uid = Beacon.toHex(Arrays.copyOfRange(payload, 2, 12));
        beacon.tag = Beacon.toHex(Arrays.copyOfRange(payload, 12, 18));
        return beacon;
    }

    /** Info from a URL (0x10) or unencrypted TLM (0x20) frame, else null. */
    public static Registration parseRegistration(Frame frame) {
        byte[] p = extractPayload(frame);
        if (p == null) return null;
        Registration info = new Registration();
        if (p[0] == 0x10 && p.length >= 3) {
            info.txPower = p[1];
            StringBuilder url = new StringBuilder((p[2] & 0xFF) < SCHEMES.length ? SCHEMES[p[2] & 0xFF] : "");
            for (int i = 3; i < p.length; i++) {
                int c = p[i] & 0xFF;
                if (c < EXPANSIONS.length) url.append(EXPANSIONS[c]);
                else if (c > 0x20 && c < 0x7F) url.append((char) c);
            }
            info.url = url.toString();
            return info;
        }
        if (p[0] == 0x20 && p.length >= 14 && p[1] == 0x00) {
            info.batteryMillivolts = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
            info.temperature = p[4] + (p[5] & 0xFF) / 256f;
            info.advertisingCount = readUInt32(p, 6);
            info.uptime = readUInt32(p, 10);
            return info;
        }
        return null;
    }

    private static long readUInt32(byte[] p, int at) {
        long value = 0;
        for (int i = at; i < at + 4; i++) value = (value << 8) | (p[i] & 0xFF);
        return value;
    }
}

/*
 * Holds the values read from one beacon-service intent: proximity, beacon id, minor, major, UUID
 * and signal strength. The constructor routes each value through its setter. The fields are
 * package-private and no getters appear here.
 */
package led.beacon;

public class BeaconEvent {

    String proximity;

    String beaconId;

    int minor;

    int major;

    String uuid;

    int rssi;

    public BeaconEvent( String proximity, String beaconId, int minor, int major, String uuid, int rssi)
    {
        setProximity(proximity);
        setBeaconId(beaconId);
        setMinor(minor);
        setMajor(major);
        setUuid(uuid);
        setRssi(rssi);
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}

// Stand-in for the device SDK (not served): what the device tells of itself.
package vdcomm;

public class VisionDeviceInfo {

    private final String version_;

    VisionDeviceInfo(String version) {
        version_ = version;
    }

    public String getVisionDeviceManagerVersion() {
        return version_;
    }
}

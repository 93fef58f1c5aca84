// Stand-in for the device SDK (not served): a logged-on session with one device.
package vdcomm;

import java.io.File;

import vdm.ErrorType;
import vdm.ErrorTypeHolder;

public class UserSession {

    private final File folder_;

    UserSession(File folder) {
        folder_ = folder;
    }

    public VisionDeviceManager getVisionDeviceManager(ErrorTypeHolder holder) {
        holder.value = ErrorType.kOk;
        return new VisionDeviceManager(folder_);
    }

    public void release() {
    }
}

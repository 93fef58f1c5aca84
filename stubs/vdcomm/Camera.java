// Stand-in for the device SDK (not served): the device's camera.
package vdcomm;

import java.io.File;

import vdm.ErrorType;
import vdm.ErrorTypeHolder;

public class Camera {

    private final File folder_;

    Camera(File folder) {
        folder_ = folder;
    }

    public FileCamera getFileCamera(ErrorTypeHolder holder) {
        holder.value = ErrorType.kOk;
        return new FileCamera(folder_);
    }
}

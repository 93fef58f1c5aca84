// Stand-in for the device SDK (not served): the camera's stored images (the folder's images/).
package vdcomm;

import java.io.File;

import vdm.ErrorType;

public class FileCamera {

    private final File folder_;

    FileCamera(File folder) {
        folder_ = folder;
    }

    public ErrorType removeAll() {
        return Storage.empty(new File(folder_, "images"));
    }
}

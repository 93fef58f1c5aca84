// Stand-in for the device SDK (not served): the device's managers, and its restart, which is
// counted in the folder's "restarts" file.
package vdcomm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import vdm.ErrorType;
import vdm.ErrorTypeHolder;

public class VisionDeviceManager {

    private final File folder_;

    VisionDeviceManager(File folder) {
        folder_ = folder;
    }

    public FileManager getFileManager(ErrorTypeHolder holder) {
        holder.value = ErrorType.kOk;
        return new FileManager(folder_);
    }

    /** The version is the folder's "version" file; without it the holder gets an error. */
    public VisionDeviceInfo getVisionDeviceInfo(ErrorTypeHolder holder) {
        try {
            String version = Files.readString(new File(folder_, "version").toPath()).trim();
            holder.value = ErrorType.kOk;
            return new VisionDeviceInfo(version);
        } catch (IOException e) {
            holder.value = ErrorType.kFailed;
            return null;
        }
    }

    public TaskManager getTaskManager(ErrorTypeHolder holder) {
        holder.value = ErrorType.kOk;
        return new TaskManager(folder_);
    }

    public Camera getCamera(ErrorTypeHolder holder) {
        holder.value = ErrorType.kOk;
        return new Camera(folder_);
    }

    public ErrorType restart() {
        File count = new File(folder_, "restarts");
        int restarts = 0;
        try {
            restarts = Integer.parseInt(Files.readString(count.toPath()).trim());
        } catch (IOException | NumberFormatException e) {
            // first restart
        }
        return Storage.write(count, Integer.toString(restarts + 1));
    }

    public void release() {
    }
}

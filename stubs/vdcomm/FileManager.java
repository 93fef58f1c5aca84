// Stand-in for the device SDK (not served): the device's files, below its storage folder.
package vdcomm;

import java.io.File;

import vdm.ErrorType;

public class FileManager {

    private final File folder_;

    FileManager(File folder) {
        folder_ = folder;
    }

    /** Deletes that one file; a missing file or a folder gives an error. */
    public ErrorType remove(String devicePath) {
        File file = Storage.file(folder_, devicePath);
        if (!file.isFile() || !file.delete()) {
            return ErrorType.kFailed;
        }
        return ErrorType.kOk;
    }

    public ErrorType copyFileFromClient(String clientPath, String devicePath) {
        return Storage.copy(new File(clientPath), Storage.file(folder_, devicePath));
    }

    public ErrorType copyFileToClient(String devicePath, String clientPath) {
        return Storage.copy(Storage.file(folder_, devicePath), new File(clientPath));
    }
}

// Stand-in for the device SDK (not served): the device's online flag (the folder's "online"
// file) and its inspection apps (the folder's apps/).
package vdcomm;

import java.io.File;

import vdm.ErrorType;

public class TaskManager {

    private final File folder_;

    TaskManager(File folder) {
        folder_ = folder;
    }

    public ErrorType online(boolean online) {
        return Storage.write(new File(folder_, "online"), Boolean.toString(online));
    }

    public ErrorType removeAllInspectionApps() {
        return Storage.empty(new File(folder_, "apps"));
    }
}

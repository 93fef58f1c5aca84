// Stand-in for the device SDK (not served): logs on to the device whose storage folder exists.
package vdcomm;

import java.io.File;

import vdm.ErrorType;
import vdm.ErrorTypeHolder;

public class LogonManager {

    private final String address_;
    private final File folder_;

    private LogonManager(String address) {
        address_ = address;
        folder_ = Storage.folder(address);
    }

    public static LogonManager getLogonManager(String address, Object options, boolean secure) {
        return new LogonManager(address);
    }

    public UserSession logon(String user, String password, ErrorTypeHolder holder) {
        if (!folder_.isDirectory()) {
            holder.value = ErrorType.kFailed;
            throw new IllegalStateException("No device found at " + address_);
        }
        holder.value = ErrorType.kOk;
        return new UserSession(folder_);
    }

    public void release() {
    }
}

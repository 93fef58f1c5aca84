// Stand-in for the device SDK (not served): the device's storage, the folder
// <device.root>/<address>/ on this machine, where device.root defaults to "devices"; the device
// stand-in keeps its files in the same folder.
package vdcomm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import vdm.ErrorType;

public class Storage {

    public static File folder(String address) {
        return new File(System.getProperty("device.root", "devices"), address);
    }

    /** A device path such as /cf/settings.xml names that file below the device's folder. */
    static File file(File folder, String devicePath) {
        return new File(folder, devicePath);
    }

    static ErrorType copy(File from, File to) {
        if (!from.isFile()) {
            return ErrorType.kFailed;
        }
        try {
            File parent = to.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return ErrorType.kOk;
        } catch (IOException e) {
            return ErrorType.kFailed;
        }
    }

    static ErrorType empty(File dir) {
        File[] entries = dir.listFiles();
        if (null != entries) {
            for (File entry : entries) {
                if (entry.isDirectory()) {
                    empty(entry);
                }
                entry.delete();
            }
        }
        return ErrorType.kOk;
    }

    static ErrorType write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
            return ErrorType.kOk;
        } catch (IOException e) {
            return ErrorType.kFailed;
        }
    }
}

// Stand-in for the device SDK (not served): tells whether a call failed.
package vdcomm;

import vdm.ErrorType;
import vdm.ErrorTypeHolder;

public class ErrorChecker {

    public static boolean isError(ErrorTypeHolder holder) {
        return holder.value != ErrorType.kOk;
    }
}

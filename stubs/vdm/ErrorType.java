// Stand-in for the device SDK (not served): the result of a device call.
package vdm;

public enum ErrorType {
    kOk,
    kInvalidParm,
    kFailed
}

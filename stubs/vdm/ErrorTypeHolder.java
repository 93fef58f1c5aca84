// Stand-in for the device SDK (not served): carries the result of a call that returns an object.
package vdm;

public class ErrorTypeHolder {

    public ErrorType value;

    public ErrorTypeHolder() {
    }
}

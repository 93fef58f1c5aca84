// Stand-in for the telnet client library (not served): a telnet session that ended early.
package com.jscape.inet.telnet;

public class TelnetException extends Exception {

    public TelnetException(String message) {
        super(message);
    }
}

// Stand-in for the telnet client library (not served): a prompt-driven telnet session that
// hands the telnet protocol on to commons-net's TelnetClient (port 23).
package com.jscape.inet.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.net.telnet.TelnetClient;

public class QuickTelnet {

    private static final int PORT = 23;
    private final TelnetClient client_ = new TelnetClient();
    private final String host_;
    private final String loginPrompt_;
    private final String shellPrompt_;
    private boolean loggedIn_ = false;

    public QuickTelnet(String host, String loginPrompt, String shellPrompt) {
        host_ = host;
        loginPrompt_ = loginPrompt;
        shellPrompt_ = shellPrompt;
    }

    public void connect() throws TelnetException, IOException {
        client_.connect(host_, PORT);
    }

    public void login(String user, String password) throws TelnetException, IOException {
        waitFor(loginPrompt_, true);
        send(user);
        waitFor("password:", true);
        send(password);
        waitFor(shellPrompt_, true);
        loggedIn_ = true;
    }

    public void setLoggedIn(boolean loggedIn) {
        loggedIn_ = loggedIn;
    }

    /**
     * Sends the command line and returns what the peer printed before its next shell prompt.
     */
    public String execute(String command) throws TelnetException, IOException {
        if (!loggedIn_) {
            throw new TelnetException("not logged in to " + host_);
        }
        send(command);
        return waitFor(shellPrompt_, false);
    }

    /**
     * Reads on until text arrives and returns what was read, text itself included when
     * includeText is true.
     */
    public String waitFor(String text, boolean includeText) throws TelnetException, IOException {
        InputStream in = client_.getInputStream();
        StringBuilder read = new StringBuilder();
        while (read.indexOf(text) < 0) {
            int c = in.read();
            if (c < 0) {
                throw new TelnetException(host_ + " closed the session before \"" + text + "\"");
            }
            read.append((char) c);
        }
        if (!includeText) {
            read.setLength(read.length() - text.length());
        }
        return read.toString();
    }

    public void disconnect() {
        try {
            client_.disconnect();
        } catch (IOException e) {
            // the session is gone either way
        }
        loggedIn_ = false;
    }

    private void send(String line) throws IOException {
        OutputStream out = client_.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }
}

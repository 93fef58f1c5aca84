/*
 * Runs an install or uninstall panel in a standalone Swing frame, feeding it in-process
 * implementations of the installer custom-code interfaces from com.zerog.ia.api.pub. main hands
 * the work to a thread in this ThreadGroup, so any uncaught exception reaches the error dialog in
 * uncaughtException. Command-line arguments fill static fields that VariableAccess.getVariable
 * reads back. The panel reports its outcome through setVariable into other static fields. goNext
 * and closing the window turn those fields into a result message and an exit code of 0, 1 or 2.
 * The doInstall flag decides which of the two panels is shown.
 */
package bradano;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.I18NAccess;
import com.zerog.ia.api.pub.InstallerControl;
import com.zerog.ia.api.pub.ResourceAccess;
import com.zerog.ia.api.pub.VariableAccess;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * This class is the standin for InstallAnywhere when that tool is not in the development environment.
 * Replicates functionality of the Custom Code classes that are instantiated by a "Launch Standard or Custom Code" action.
 */
public class ApplicationLoader extends ThreadGroup {

    /**
     * Initialised to true and never reassigned in this class, so the uninstall branch runs only if
     * something changes the flag before launch.
     */
    static boolean doInstall = true; // false means do Uninstall
    /**
     * Written through setVariable("PPT_INSTALL_SUCCESS"). "ERROR" maps to exit code 1 and
     * "CANCELLED" to 2; any other value, including null, exits with 0.
     */
    static String sInstallSuccess_ = null;
    /**
     * Filled through setVariable and joined into the result message; it prints as "null" if the
     * panel never set it.
     */
    static String sErrorDescription_ = null;
    static String sDeviceState_ = null;

    static InstallCodePanel installPanel_ = null;
    static UninstallCodePanel uninstallPanel_ = null;
    /**
     * Set when the first argument matches the launcher keyword. Only then are arguments 1 to 6
     * read by position, and only then is the install frame centred.
     */
    static boolean isNullsoft_ = false;
    static String installerTempDir_ = null;
    static String deviceIpAddresses_ = null;
    static String deviceBoardIDs_ = null;
    static String additionalFilesToProcess_ = null;
    static String softwareVersion_ = null;
    /**
     * Kept boxed so getVariable can return it directly as an Object.
     */
    static Boolean rebootAtFinish_ = new Boolean(false);



    /**
     * Names the thread group; threads created in it route uncaught exceptions to the
     * uncaughtException override below.
     */
    protected ApplicationLoader() {
        super("ApplicationLoader");
    }

    public static void main(String[] args) {
        ApplicationLoader al = new ApplicationLoader();
        Runnable appStarter = new Runnable() {
            @Override
            public void run() {
                emulateCustomCodePanelLaunch(args);
            }
        };
        // Starting the thread in group al is what makes uncaughtException here handle failures
        // during panel setup and display.
        Thread t = new Thread(al, appStarter);
        t.start();
    }

    /**
     * Configures the look and feel, parses arguments, builds the access objects and frame, then
     * attaches and shows one panel; the panel's later calls decide when the process exits.
     */
    private static void emulateCustomCodePanelLaunch(String[] args) {
        // try to enable anti-aliased text and contemporary looking GUI
        try {
            // A failure here is ignored, and the panel is still shown with the default look and
            // feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            Toolkit.getDefaultToolkit().setDynamicLayout(true);
        } catch (Exception e) {
        } // ignore

        // Arguments are positional and each one is optional. For example, a three-element array
        // sets only isNullsoft_, installerTempDir_ and deviceIpAddresses_. The remaining fields
        // stay null or false, so getVariable falls back or returns null for them.
        if ((args.length > 0) && ("Nullsoft".equalsIgnoreCase(args[0]))) {
            isNullsoft_ = true;
            if (args.length > 1) {
                installerTempDir_ = args[1];
            }
            if (args.length > 2) {
                deviceIpAddresses_ = args[2];
            }
            if (args.length > 3) {
                deviceBoardIDs_ = args[3];
            }
            if (args.length > 4) {
                additionalFilesToProcess_ = args[4];
            }
            if (args.length > 5) {
                softwareVersion_ = args[5];
            }
            if (args.length > 6) {
                // parseBoolean gives true only for "true" in any letter case; any other text, such
                // as "yes", gives false.
                rebootAtFinish_ = Boolean.parseBoolean(args[6]);
            }
        }
        final JFrame mainFrame = new JFrame();
        mainFrame.setSize(400, 300);
        // Closing the window exits with the same code mapping as goNext but shows no result
        // dialog.
        mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                int exitCode = 0;
                if ("ERROR".equals(sInstallSuccess_)) {
                    exitCode = 1;
                }
                if ("CANCELLED".equals(sInstallSuccess_)) {
                    exitCode = 2;
                }
                System.exit(exitCode);
            }
        });

        // create required arguments to custom panel launcher
        ResourceAccess ra = new ResourceAccess() {
            // instances of the various access classes are used to
            // communicate between the UI panel and the script driver
            @Override
            public URL getResource(String name) {
                return null;
            }
            @Override
            public File getTempDirectory() throws IOException {
                return null;
            }
            @Override
            public File saveURLContentToFile(URL url) throws IOException {
                return null;
            }
        };

        // Answers exactly six variable names and returns null for any other. The first three fall
        // back to fixed defaults when no argument supplied them; the last three can return null.
        VariableAccess va = new VariableAccess() {
            @Override
            public Object getVariable(String name) {
                if ("DEVICE_IP_ADDRESS".equals(name)) {
                    return (null != deviceIpAddresses_ ? deviceIpAddresses_ : "192.168.0.100");
                }
                if ("DEVICE_BOARD_IDS".equals(name)) {
                    return (null != deviceBoardIDs_ ? deviceBoardIDs_ : "15");
                }
                if ("USER_TEMP_DIR".equals(name)) {
                    // The fallback is the placeholder token that substitute below rewrites to a
                    // fixed local folder.
                    return (null != installerTempDir_ ? installerTempDir_ : "$USER_MAGIC_FOLDER_8$$/$Device");
                }
                if ("additionalFilesToProcess".equals(name)) {
                    return additionalFilesToProcess_;
                }
                if ("softwareVersion".equals(name)) {
                    return softwareVersion_;
                }
                if ("rebootAtFinish".equals(name)) {
                    return rebootAtFinish_;
                }
                return null;
            }

            @Override
            public String substitute(String str) {
                // Only this exact whole string is rewritten; any other string, even one containing
                // the token, is returned unchanged.
                if ("$USER_MAGIC_FOLDER_8$$/$Device".equals(str)) {
                    return "C:\\Zanardi";
                }
                return str;
            }

            @Override
            public Object setVariable(String name, Object value) {
                // Each value is cast to String, so a non-String value throws ClassCastException.
                // Names not listed here are ignored, and "" is returned in every case.
                if ("PPT_ERROR_DESCRIPTION".equals(name)) {
                    sErrorDescription_ = (String) value;
                }
                else if ("PPT_DEVICE_STATE".equals(name)) {
                    sDeviceState_ = (String) value;
                }
                else if ("PPT_INSTALL_SUCCESS".equals(name)) {
                    sInstallSuccess_ = (String) value;
                }
                return "";
            }
        };

        // Ignores the locale and knows only one key; every other key yields an empty string.
        I18NAccess ia = new I18NAccess() {
            @Override
            public String getValue(String str, Locale lctn) {
                return getValue(str);
            }

            @Override
            public String getValue(String str) {
                if ("STR_InstallationProgress".equals(str)) {
                    return "Installation Progress";
                }
                return "";
            }
        };

        // abortInstallation does nothing, so the run ends only through goNext, closing the window,
        // or an uncaught Error or RuntimeException.
        InstallerControl ic = new InstallerControl() {
            @Override
            public void abortInstallation(int exitCode) {
            }
        };

        // Both panels are constructed whichever branch runs; only one is added to the frame.
        installPanel_ = new InstallCodePanel();
        uninstallPanel_ = new UninstallCodePanel();
        if (doInstall) {
            mainFrame.getContentPane().add(installPanel_);
            // getService ignores the requested class and always returns a GUIAccess whose getFrame
            // is the main frame. Its goNext ends the process; its other navigation methods do
            // nothing.
            installPanel_.setupUI(new CustomCodePanelProxy(ra, va, ia, ic) {
                @Override
                public URL getResource(String str) {
                    return null;
                 }

                @Override
                public Object getService(Class service) {
                    return new GUIAccess() {
                        @Override
                        public Frame getFrame() {
                            return mainFrame;
                        }
                        @Override
                        public void setNextButtonEnabled(boolean flag) {
                        }
                        @Override
                        public void setPreviousButtonEnabled(boolean flag) {
                        }
                        @Override
                        public void setExitButtonEnabled(boolean flag) {
                        }
                        @Override
                        public void goPrevious() {
                        }
                        @Override
                        public void goNext() {
                            // Calls abortInstallation on the panel's customCodePanelProxy_ first,
                            // then shows the result dialog only if a success value was set, then
                            // exits.
                            installPanel_.customCodePanelProxy_.abortInstallation(0);
                            if (null != sInstallSuccess_) {
                                JOptionPane.showMessageDialog(mainFrame, sInstallSuccess_ + "\n" + sErrorDescription_ + "\n" + sDeviceState_);
                            }
                            // Same mapping as the window listener. For example, "CANCELLED" leaves
                            // the first check false and sets the code to 2.
                            int exitCode = 0;
                            if ("ERROR".equals(sInstallSuccess_)) {
                                exitCode = 1;
                            }
                            if ("CANCELLED".equals(sInstallSuccess_)) {
                                exitCode = 2;
                            }
                            System.exit(exitCode);
                        }
                    };
                }

                @Override
                public File saveURLContentToFile(URL url) throws IOException { return null; }

                @Override
                public File getTempDirectory() throws IOException { return null; }

                @Override
                public void abortInstallation(int exitCode) {}

            });
            // The debug area is cleared after setupUI and before the frame is shown.
            installPanel_.panel_.jDebugTextArea_.setText("");
            // Without the keyword argument the frame keeps the default position Swing gives it.
            if (isNullsoft_) {
                mainFrame.setLocationRelativeTo(null);
            }
            mainFrame.setVisible(true);
            // Called after setVisible, so the frame is already showing when the panel starts its
            // work.
            installPanel_.panelIsDisplayed();
        }
        else {
            // Mirrors the install branch, except that the debug area is enabled and the frame is
            // never centred.
            mainFrame.getContentPane().add(uninstallPanel_);
            uninstallPanel_.setupUI(new CustomCodePanelProxy(ra, va, ia, ic) {
                @Override
                public URL getResource(String str) {
                    return null;
                }

                @Override
                public Object getService(Class service) {
                    return new GUIAccess() {
                        @Override
                        public Frame getFrame() {
                            return mainFrame;
                        }
                        @Override
                        public void setNextButtonEnabled(boolean flag) {
                        }
                        @Override
                        public void setPreviousButtonEnabled(boolean flag) {
                        }
                        @Override
                        public void setExitButtonEnabled(boolean flag) {
                        }
                        @Override
                        public void goPrevious() {
                        }
                        @Override
                        public void goNext() {
                            // Enables the debug area again before the result dialog appears.
                            uninstallPanel_.panel_.jDebugTextArea_.setEnabled(true);
                            uninstallPanel_.customCodePanelProxy_.abortInstallation(0);
                            if (null != sInstallSuccess_) {
                                JOptionPane.showMessageDialog(mainFrame, sInstallSuccess_ + "\n" + sErrorDescription_ + "\n" + sDeviceState_);
                            }
                            int exitCode = 0;
                            if ("ERROR".equals(sInstallSuccess_)) {
                                exitCode = 1;
                            }
                            if ("CANCELLED".equals(sInstallSuccess_)) {
                                exitCode = 2;
                            }
                            System.exit(exitCode);
                        }
                    };
                }

                @Override
                public File saveURLContentToFile(URL url) throws IOException { return null; }

                @Override
                public File getTempDirectory() throws IOException { return null; }

                @Override
                public void abortInstallation(int exitCode) {}

            });
            uninstallPanel_.panel_.jDebugTextArea_.setText("");
            uninstallPanel_.panel_.jDebugTextArea_.setEnabled(true);

            mainFrame.setVisible(true);
            uninstallPanel_.panelIsDisplayed();
        }
    }

    /**
     * Shows a modal error dialog with "OK" and "View Error". The process exits with code 1 only
     * for an Error or a RuntimeException; a checked exception leaves it running.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Object[] options = {"OK", "View Error"};
        JOptionPane pane = new JOptionPane(
                "Unexpected Application Error",
                JOptionPane.ERROR_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                null,
                options, options[0]);
        pane.setInitialSelectionValue(options[0]);
        pane.setInitialValue(options[0]);

        JDialog dialog = pane.createDialog(null, "Uncaught Exception");
        dialog.setVisible(true);
        // If the dialog is closed without a button, getValue holds no option string, so the equals
        // test fails and no details are shown.
        Object dlgResult = pane.getValue();

        if (options[1].equals(dlgResult)) {
            StringBuffer details = new StringBuffer(exception.toString());
            StackTraceElement[] stackElements = exception.getStackTrace();
            final int STACK_TRACE_MAX_LINES_TO_SHOW = 25;
            // Caps the trace at 25 frames: 40 frames show 25 lines, and 10 frames show all 10.
            int stackDepth = ((stackElements.length > STACK_TRACE_MAX_LINES_TO_SHOW)
                    ? STACK_TRACE_MAX_LINES_TO_SHOW : stackElements.length);
            for (int i = 0; i < stackDepth; i++) {
                details.append('\n');
                details.append(stackElements[i].toString());
            }
            JOptionPane.showMessageDialog(null, // modal to default frame
                    details, "Error Details", JOptionPane.PLAIN_MESSAGE);
        }

        if (exception instanceof Error || exception instanceof RuntimeException) {
            System.exit(1);
        }
    }
}

/*
 * Runs the installer through the harness in uninstall, view and close modes with no devices
 * started, and checks the panel title, dialogs and exit code each mode leads to.
 */
package bradano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 5, 7 and 8: what ApplicationLoader's window and dialogs do. */
class LoaderWindowTest extends LoaderTestBase {

    @Test
    void uninstallShowsItsPanelAndEndsWithZero() throws Exception {
        // Uninstall gets no board IDs and, with no device answering, must still end with 0 and no
        // dialog.
        Run run = runLoader("uninstall", "Nullsoft", tmp.toString(), "127.0.0.1,127.0.0.2");

        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("PANEL Uninstall Progress"), run.output);
        assertFalse(run.output.contains("DIALOG"), run.output);
    }

    @Test
    void anEscapingExceptionShowsTheErrorDialogWithItsStack() throws Exception {
        // two addresses, one board ID: the second device has none
        Run run = runLoader("view", "Nullsoft", tmp.toString(), "127.0.0.1,127.0.0.2", "8");

        // View mode clicks View Error, so a second dialog prints the exception with its stack,
        // which must include InstallThread.run.
        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("DIALOG Uncaught Exception: Unexpected Application Error"), run.output);
        assertTrue(run.output.contains("DIALOG Error Details: java.lang.ArrayIndexOutOfBoundsException"), run.output);
        assertTrue(run.output.contains("\nbradano.InstallCodePanel$InstallThread.run("), run.output);
    }

    @Test
    void closingTheWindowEndsWithTheResultsExitCode() throws Exception {
        Run run = runLoader("close", "Nullsoft", tmp.toString(), "127.0.0.1", "8");

        assertTrue(run.output.contains("PANEL Installation Progress"), run.output);
        assertTrue(run.output.contains("VisionDeviceManager not initialized."), run.output);
        assertEquals(1, run.exitCode, run.output);
    }
}

/*
 * Runs the whole installer in a process of its own through install() against device processes on
 * loopback addresses, then checks the device folders, tmp and the printed dialogs. Each test sets
 * up device storage and the image file in tmp, runs one install and asserts the outcome: deleted
 * apps and images, files list results, the uploaded flash.bin, restart counts, and exit code 0 for
 * success, 1 for a reported failure or 2 for a cancel.
 */
package bradano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 4: the install run through ApplicationLoader against device stand-ins. */
class InstallJobsTest extends LoaderTestBase {

    /**
     * A board 8 device at version 1.0 holding one app and one image, which an upgrade is expected
     * to delete, with SM.bin in tmp as board 8's image.
     */
    private Path board8Device(String address) throws Exception {
        Path device = startDevice(address, "8", "1.0");
        write(device.resolve("apps/inspect.app"), "app");
        write(device.resolve("images/shot.bmp"), "image");
        write(tmp.resolve("SM.bin"), "image for board 8");
        return device;
    }

    @Test
    void board8InstallRunsTheFilesListAndUploadsTheImage() throws Exception {
        Path device = board8Device("127.0.0.1");
        write(device.resolve("cf/old.txt"), "old");
        write(device.resolve("cf/keep.txt"), "keep");
        write(tmp.resolve("new.txt"), "new");
        // Only the boardtype=8 lines apply to this device, so other-copy.txt must not be made.
        write(tmp.resolve("files.txt"), String.join("\n", "[Remove]", "[boardtype=8]", "/cf/old.txt",
                "[AddOrReplace]", "[boardtype=8]", "new.txt, /cf/new.txt",
                "[GetACopy]", "[boardtype=8]", "/cf/keep.txt, keep-copy.txt",
                "[boardtype=10]", "/cf/keep.txt, other-copy.txt"));

        // Version 2.0 differs from the device's 1.0, so the image is uploaded; reboot is false.
        Run run = install("install", "127.0.0.1", "8", "2.0", false);

        assertEquals(0, run.exitCode, run.output);
        assertFalse(run.output.contains("DIALOG"), run.output);
        assertEquals(0, device.resolve("apps").toFile().list().length);
        assertEquals(0, device.resolve("images").toFile().list().length);
        assertFalse(Files.exists(device.resolve("cf/old.txt")));
        assertEquals("new", Files.readString(device.resolve("cf/new.txt")));
        assertEquals("keep", Files.readString(tmp.resolve("keep-copy.txt")));
        assertFalse(Files.exists(tmp.resolve("other-copy.txt")));
        assertArrayEquals(Files.readAllBytes(tmp.resolve("SM.bin")), Files.readAllBytes(device.resolve("flash.bin")));
        assertFalse(Files.exists(device.resolve("restarts")));
    }

    @Test
    void standardSeriesInstallRestoresTheSettingsAfterTheRestart() throws Exception {
        Path device = startDevice("127.0.0.1", "16", "1.0");
        for (String name : new String[] {"settings.xml", "DevInfo.xml", "CameraCalibration.xml"}) {
            write(device.resolve("cf/" + name), "<" + name + "/>");
        }
        write(tmp.resolve("SM_6435.bin"), "image for boards 10 to 19");

        // Board 16 takes SM_6435.bin; the three settings files must be back on the device with
        // unchanged text after the upload.
        Run run = install("install", "127.0.0.1", "16", "2.0", true);

        assertEquals(0, run.exitCode, run.output);
        for (String name : new String[] {"settings.xml", "DevInfo.xml", "CameraCalibration.xml"}) {
            assertEquals("<" + name + "/>", Files.readString(device.resolve("cf/" + name)));
        }
        assertArrayEquals(Files.readAllBytes(tmp.resolve("SM_6435.bin")), Files.readAllBytes(device.resolve("flash.bin")));
        // the preparation's restart only: the upload rebooted the device, so no second one
        assertEquals("1", Files.readString(device.resolve("restarts")));
    }

    @Test
    void aSettingsFileWhoseBackupFailsStaysOnTheDeviceAndNoOtherIsRestored() throws Exception {
        Path device = startDevice("127.0.0.1", "16", "1.0");
        write(device.resolve("cf/settings.xml"), "<settings.xml/>");
        write(device.resolve("cf/DevInfo.xml"), "<DevInfo.xml/>");
        // the DevInfo.xml backup can't be written; a CameraCalibration.xml of an earlier device is left
        write(dir.resolve("DevInfo.xml/in-the-way"), "");
        write(dir.resolve("CameraCalibration.xml"), "<earlier device/>");
        write(tmp.resolve("SM_6435.bin"), "image for boards 10 to 19");

        Run run = install("install", "127.0.0.1", "16", "2.0", false);

        assertEquals(0, run.exitCode, run.output);
        assertEquals("<settings.xml/>", Files.readString(device.resolve("cf/settings.xml")));
        assertEquals("<DevInfo.xml/>", Files.readString(device.resolve("cf/DevInfo.xml")));
        // The earlier CameraCalibration.xml in the working directory must not be copied onto this
        // device.
        assertFalse(Files.exists(device.resolve("cf/CameraCalibration.xml")));
    }

    @Test
    void aDeviceThatIsNotBackAfterTheRestartIsReported() throws Exception {
        Path device = startDevice("127.0.0.1", "16", "1.0");
        write(device.resolve("cf/settings.xml"), "<settings.xml/>");
        // the device's storage is gone once it restarts, so no logon reaches it again
        Thread unplug = new Thread(() -> {
            try {
                while (!Files.exists(device.resolve("restarts"))) {
                    Thread.sleep(100);
                }
                Files.move(device, devices.resolve("gone"));
            } catch (Exception e) {
                // the test has ended
            }
        });
        unplug.start();

        Run run = install("install", "127.0.0.1", "16", "2.0", false);
        // Ends the polling if no restart ever happened; the sleep's InterruptedException is
        // caught.
        unplug.interrupt();

        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("DIALOG Message: ERROR\n127.0.0.1: DoneException = Problem reconnecting to the device!"), run.output);
    }

    @Test
    void sameVersionSkipsTheUploadAndRebootsOnRequest() throws Exception {
        Path device = board8Device("127.0.0.1");

        // Version 1.0 equals the device's, so no flash.bin is written, and reboot true gives
        // exactly one restart.
        Run run = install("install", "127.0.0.1", "8", "1.0", true);

        assertEquals(0, run.exitCode, run.output);
        assertFalse(Files.exists(device.resolve("flash.bin")));
        assertEquals("1", Files.readString(device.resolve("restarts")));
    }

    @Test
    void boardIdMinusOneInstallsForTheBoardThatRevsReports() throws Exception {
        Path device = board8Device("127.0.0.1");

        // With -1 the board type comes from the device's revs answer, Board: 8, so board 8's image
        // and clean-up are used.
        Run run = install("install", "127.0.0.1", "-1", "2.0", false);

        assertEquals(0, run.exitCode, run.output);
        assertEquals(0, device.resolve("images").toFile().list().length);
        assertTrue(Files.exists(device.resolve("flash.bin")));
    }

    @Test
    void aFailingDeviceIsReportedAndTheOthersStillInstall() throws Exception {
        Path device = board8Device("127.0.0.2");

        Run run = install("install", "127.0.0.1,127.0.0.2", "8,8", "2.0", false);

        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("DIALOG Message: ERROR\n127.0.0.1: DoneException = VisionDeviceManager not initialized."), run.output);
        assertTrue(Files.exists(device.resolve("flash.bin")));
    }

    @Test
    void aDeviceThatDropsTheUploadWhileFlashingIsReported() throws Exception {
        Path device = board8Device("127.0.0.1");
        // With flash.bin a folder, the device's write of the image fails after CRC OK and the
        // connection is dropped, which the installer reports.
        write(device.resolve("flash.bin/in-the-way"), "");

        Run run = install("install", "127.0.0.1", "8", "2.0", false);

        assertEquals(1, run.exitCode, run.output);
        assertTrue(run.output.contains("Error storing data to non-volatile."), run.output);
    }

    @Test
    void cancelStopsTheDeviceBeingFlashedAndSkipsTheRest() throws Exception {
        board8Device("127.0.0.1");
        Path second = board8Device("127.0.0.2");

        // In cancel mode the harness presses Cancel as soon as the main window opens and prints
        // the task label, expected to read CANCEL PENDING.
        Run run = install("cancel", "127.0.0.1,127.0.0.2", "8,8", "2.0", false);

        assertEquals(2, run.exitCode, run.output);
        assertTrue(run.output.contains("CANCEL PENDING"), run.output);
        assertTrue(run.output.contains("DIALOG Message: CANCELLED\nInstallation cancelled"), run.output);
        assertFalse(Files.exists(second.resolve("flash.bin")));
        // The second device was never worked on, so its app is still there.
        assertTrue(Files.exists(second.resolve("apps/inspect.app")));
    }
}

/*
 * Gives each test one temp folder, with devices/ for device storage and tmp/ for the installer's
 * temp dir, and starts devices and the installer as separate JVMs on the tests' classpath. A
 * device must be started with startDevice before install or runLoader if it is to answer; every
 * started device is destroyed after the test, and each installer run is waited for and returned as
 * its exit code and output.
 */
package bradano;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the device stand-in and ApplicationLoader (through LoaderHarness) as processes of their
 * own on loopback addresses, the devices' storage under dir/devices, the installer's temp dir
 * dir/tmp, and dir as the installer's working directory.
 */
abstract class LoaderTestBase {

    @TempDir
    Path dir;
    Path devices;
    Path tmp;
    private final List<Process> running = new ArrayList<>();

    /**
     * One installer run: its process exit code and all it printed, stdout and stderr together.
     */
    static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    @BeforeEach
    void makeFolders() throws IOException {
        devices = Files.createDirectories(dir.resolve("devices"));
        tmp = Files.createDirectories(dir.resolve("tmp"));
    }

    @AfterEach
    void stopDevices() throws InterruptedException {
        for (Process device : running) {
            device.destroy();
            // Waits at most 10 seconds so the process has ended before the next test starts
            // devices on the same addresses.
            device.waitFor(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Every process gets device.root set to the devices folder, runs in dir and has stderr merged
     * into its output, so stack traces appear in what the test reads.
     */
    private ProcessBuilder java(String mainClass, String... args) {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Ddevice.root=" + devices, mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    /** Starts a device and waits until it serves; its folder is devices/address. */
    Path startDevice(String address, String boardType, String version) throws IOException {
        Process device = java("device.DeviceStandIn", address, boardType, version).start();
        running.add(device);
        BufferedReader output = new BufferedReader(new InputStreamReader(device.getInputStream()));
        String line = output.readLine();
        // Reads until the device prints its ready line; a line holding Exception, such as a failed
        // bind, or the end of output stops the wait and fails the assert with that line.
        while (null != line && !line.endsWith("ready") && !line.contains("Exception")) {
            line = output.readLine();
        }
        assertTrue(null != line && line.endsWith("ready"), "device did not start: " + line);
        return devices.resolve(address);
    }

    /** Runs the installer in the given LoaderHarness mode until it exits. */
    Run runLoader(String mode, String... args) throws IOException, InterruptedException {
        List<String> harnessArgs = new ArrayList<>(List.of(mode));
        harnessArgs.addAll(List.of(args));
        Path log = dir.resolve("loader.log");
        Process loader = java("bradano.LoaderHarness", harnessArgs.toArray(new String[0]))
                .redirectOutput(log.toFile()).start();
        // Output goes to loader.log instead of a pipe, so nothing has to drain it while waiting; a
        // run past four minutes is killed and its log is put in an AssertionError.
        if (!loader.waitFor(4, TimeUnit.MINUTES)) {
            loader.destroyForcibly().waitFor();
            throw new AssertionError("installer did not end:\n" + Files.readString(log));
        }
        return new Run(loader.exitValue(), Files.readString(log));
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The Nullsoft arguments for the files list and version given, temp dir tmp. */
    Run install(String mode, String addresses, String boardIds, String version, boolean reboot)
            throws IOException, InterruptedException {
        // The files list is passed only as the name files.txt; tests that use one write it into
        // tmp.
        return runLoader(mode, "Nullsoft", tmp.toString(), addresses, boardIds, "files.txt", version,
                Boolean.toString(reboot));
    }
}

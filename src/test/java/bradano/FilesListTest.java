/*
 * Writes one sectioned files list into a temporary folder, reads it through
 * DeviceInstallApp.setAdditionalFilesToProcess and checks where each line is filed. Remove,
 * AddOrReplace and GetACopy lines go to the removal, add and copy lists, under the board type
 * named by the latest boardtype line.
 */
package bradano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the sectioned files list that DeviceInstallApp reads. */
class FilesListTest {

    @TempDir
    Path dir;

    @Test
    void linesAreFiledBySectionAndBoardType() throws Exception {
        // The line before any section turns up in none of the lists checked, and the # line is
        // left out of board 8's removals.
        Files.writeString(dir.resolve("files.txt"), String.join("\n",
                "/cf/before-any-section.txt",
                "[Remove]", "[boardtype=8]", "/cf/a.txt", "# a comment", "/cf/b.txt",
                "[boardtype=16]", "/cf/c.txt",
                "[AddOrReplace]", "[boardtype=8]", "new.txt, /cf/new.txt",
                "[GetACopy]", "[boardtype=8]", "/cf/keep.txt, keep.txt",
                "[boardtype=x]", "/cf/malformed.txt"));
        DeviceInstallApp app = new DeviceInstallApp("127.0.0.9", "8", dir.toString(), new UiDisplayMethods());

        app.setAdditionalFilesToProcess("files.txt");

        assertArrayEquals(new String[] {"/cf/a.txt", "/cf/b.txt"}, app.zanardi_files_to_remove_.getFilesForId(8));
        assertArrayEquals(new String[] {"/cf/c.txt"}, app.zanardi_files_to_remove_.getFilesForId(16));
        assertArrayEquals(new String[] {"new.txt, /cf/new.txt"}, app.zanardi_files_to_add_.getFilesForId(8));
        assertArrayEquals(new String[] {"/cf/keep.txt, keep.txt"}, app.zanardi_files_to_copy_.getFilesForId(8));
        // A boardtype value that is not a number files the lines after it under -1 of the current
        // section, here GetACopy; the other sections then have nothing under -1.
        assertArrayEquals(new String[] {"/cf/malformed.txt"}, app.zanardi_files_to_copy_.getFilesForId(-1));
        assertNull(app.zanardi_files_to_remove_.getFilesForId(-1));
        assertNull(app.zanardi_files_to_add_.getFilesForId(-1));
    }
}

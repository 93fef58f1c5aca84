/*
 * Installs software onto one device. It builds per-board-type file lists from an optional
 * instructions file, works out the board type, and then runs the install stages in a fixed order.
 * The constructor prepares DeviceUtils, which does the device work. setSoftwareVersionString,
 * rebootAtFinish and setAdditionalFilesToProcess must run before doInstall, because
 * installZanardiProducts reads the flags and lists they set. Every outcome goes to the caller
 * through UiDisplayMethods; failures and cancellation are caught inside and never thrown to the
 * caller.
 */
package bradano;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import vdm.ErrorType;

/**
 * Description:  Secondary Installer program, called by InstallAnywhere package.
 *               This program does the actual installation tasks.
 *
 */

public class DeviceInstallApp {

    // Software code identification numbers for different products
    static final int ID_ZANARDI_SERIES = 0x0008;
    /**
     * These ids serve both as switch cases in doInstall and as keys in the lists. 0x000E is not
     * among them, so a board reporting it falls to the default case and nothing is installed.
     */
    static final int ID_ZANARDI_SERIES_P10 = 0x000A;
    static final int ID_ZANARDI_SERIES_P11 = 0x000B;
    static final int ID_ZANARDI_SERIES_P12 = 0x000C;
    static final int ID_ZANARDI_SERIES_P13 = 0x000D;
    static final int ID_ZANARDI_SERIES_P15 = 0x000F;
    static final int ID_ZANARDI_SERIES_P16 = 0x0010;
    static final int ID_ZANARDI_SERIES_P17 = 0x0011;
    static final int ID_ZANARDI_SERIES_P18 = 0x0012;
    static final int ID_ZANARDI_SERIES_P19 = 0x0013;

    /**
     * Links one board id to a single file name for the binary lookup.
     */
    class IdFilePair {

        int boardId_ = -1;
        String filename_ = null;

        IdFilePair(int id, String fn) {
            boardId_ = id;
            filename_ = fn;
        }
    }

    /**
     * Links one board id to all the lines gathered for one action section.
     */
    class IdFileArrayPair {

        int boardId_ = -1;
        String filenames_[] = null;

        IdFileArrayPair(int id, String fn[]) {
            boardId_ = id;
            filenames_ = fn;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////// Parameters to control what is updated and who has access, etc ////////
    ///////////////////////////////////////////////////////////////////////////////////////

    final String OcrVbUsername_ = "OCR_VB_USERNAME";
    final String OcrVbPassword_ = "OCR_VB_PASSWORD";

    /**
     * The base series maps to SM.bin and every P variant to SM_6435.bin. getFileForId searches in
     * order, and the first matching id wins.
     */
    final ZanardiBinList zanardi_bin_files_ = new ZanardiBinList(new IdFilePair[]{
        new IdFilePair(ID_ZANARDI_SERIES, "SM.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P10, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P11, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P12, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P13, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P15, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P16, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P17, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P18, "SM_6435.bin"),
        new IdFilePair(ID_ZANARDI_SERIES_P19, "SM_6435.bin"),});
    /**
     * All three lists start empty and are filled only by setAdditionalFilesToProcess; while a list
     * is empty, its stage is skipped.
     */
    final ZanardiFilesList zanardi_files_to_remove_ = new ZanardiFilesList();
    final ZanardiFilesList zanardi_files_to_add_ = new ZanardiFilesList();
    final ZanardiFilesList zanardi_files_to_copy_ = new ZanardiFilesList();

    class ZanardiBinList {

        IdFilePair idFp_[] = new IdFilePair[0];

        ZanardiBinList(IdFilePair[] fp) {
            idFp_ = fp;
        }

        /**
         * Linear search. An id with no entry returns null, which makes installZanardiProducts skip
         * the binary stage.
         */
        String getFileForId(int boardId) {
            int i;
            for (i = 0; i < idFp_.length; i++) {
                if (idFp_[i].boardId_ == boardId) {
                    return (idFp_[i].filename_);
                }
            }
            return (null);
        }
    }

    class ZanardiFilesList {

        IdFileArrayPair idFp_[] = null;

        ZanardiFilesList() {
            idFp_ = new IdFileArrayPair[0];
        }

        ZanardiFilesList(IdFileArrayPair[] fp) {
            idFp_ = fp;
        }

        /**
         * Grows the array by one on each call, keeping insertion order.
         */
        void add(IdFileArrayPair fp) {
            IdFileArrayPair tmp[] = new IdFileArrayPair[idFp_.length + 1];
            int i;
            for (i = 0; i < idFp_.length; i++) {
                tmp[i] = idFp_[i];
            }
            tmp[idFp_.length] = fp;
            idFp_ = tmp;
            return;
        }

        /**
         * Returns the lines of the first pair whose id matches. A later section for the same id
         * and action is not returned by this lookup.
         */
        String[] getFilesForId(int boardId) {
            int i;
            for (i = 0; i < idFp_.length; i++) {
                if (idFp_[i].boardId_ == boardId) {
                    return (idFp_[i].filenames_);
                }
            }
            return (null);
        }
    }
    private UiDisplayMethods displayMethods_ = null;
    private DeviceUtils utils_ = null;
    private final String ipAddress_;
    private String boardID_;
    private String installerPath_;
    /**
     * Passed to zBinFileInstall unchanged unless setSoftwareVersionString replaces it.
     */
    private String softwareVersion_ = "99999";
    private boolean reboot_ = false;

    /**
     * A leading quote is taken to mean the address is wrapped in quotes, so the first and last
     * characters are dropped. For example, the quoted text "host" becomes host. The stripped value
     * is what reaches DeviceUtils and ipAddress_. setUiDisplayMethods is called before
     * initializations.
     */
    public DeviceInstallApp(String ipAddress, String boardID, String installerPath, UiDisplayMethods displayMethods) {
        // strip the surrounding quotes from a quoted address
        if ("\"".equals(ipAddress.substring(0, 1))) {
            ipAddress = ipAddress.substring(1, ipAddress.length() - 1);
        }
        installerPath_ = installerPath;
        utils_ = new DeviceUtils(ipAddress, installerPath);
        displayMethods_ = displayMethods;
        utils_.setUiDisplayMethods(displayMethods);
        ipAddress_ = ipAddress;
        boardID_ = boardID;
        utils_.initializations(OcrVbUsername_, OcrVbPassword_);
    }

    void setSoftwareVersionString(String verString) {
        softwareVersion_ = verString;
    }

    void rebootAtFinish() {
        reboot_ = true;
    }

    /**
     * Reads the instructions file line by line. Lines starting with # are skipped, and the three
     * bracket headers pick the action. [boardtype=N] sets the board, and every other line, blank
     * ones included, is gathered as an entry. Each header first flushes the gathered lines under
     * the action and board in effect before it. A missing or unreadable file is ignored, and any
     * pairs already flushed stay in the lists.
     */
    void setAdditionalFilesToProcess(String filename) {
        boolean remove = false;
        boolean add = false;
        boolean copy = false;
        int boardType = -1;
        String fileArray[] = new String[0];
        // The file is resolved as installerPath_ + "/" + filename.
        try (FileReader fr = new FileReader(installerPath_ + "/" + filename);
             BufferedReader br = new BufferedReader(fr)) {
            String line;
            for (line = br.readLine(); null != line; line = br.readLine()) {
                if (isComment(line)) {
                    continue;
                }
                if (isRemove(line)) {
                    // Lines gathered before any action header have no flag set.
                    // processAccumulatedStrings still returns true, so those lines are discarded
                    // here without being stored.
                    if (processAccumulatedStrings(fileArray, remove, add, copy, boardType)) {
                        fileArray = new String[0];
                    }
                    // Each action header selects exactly one action, clearing the other two.
                    remove = true;
                    add = false;
                    copy = false;
                }
                else if (isAdd(line)) {
                    if (processAccumulatedStrings(fileArray, remove, add, copy, boardType)) {
                        fileArray = new String[0];
                    }
                    remove = false;
                    add = true;
                    copy = false;
                }
                else if (isCopy(line)) {
                    if (processAccumulatedStrings(fileArray, remove, add, copy, boardType)) {
                        fileArray = new String[0];
                    }
                    remove = false;
                    add = false;
                    copy = true;
                }
                else if (isBoardType(line)) {
                    if (processAccumulatedStrings(fileArray, remove, add, copy, boardType)) {
                        fileArray = new String[0];
                    }
                    // The board changes only after the flush, so earlier lines stay filed under
                    // the previous board. For example, "[boardtype=16]", then "[AddOrReplace]",
                    // then "a.txt, /x/a.txt" files that one line under board 16 in the add list.
                    boardType = getBoardType(line);
                }
                else {
                    fileArray = addString(fileArray, line);
                }
            }
            // Flushes the final section, which no later header would trigger.
            processAccumulatedStrings(fileArray, remove, add, copy, boardType);
        } catch (FileNotFoundException fnf) {
        } catch (IOException iox) {
        }
        return;
    }

    private boolean isComment(String line) {
        return (line.startsWith("#"));
    }

    private boolean isRemove(String line) {
        return (line.equalsIgnoreCase("[Remove]"));
    }

    private boolean isAdd(String line) {
        return (line.equalsIgnoreCase("[AddOrReplace]"));
    }

    private boolean isCopy(String line) {
        return (line.equalsIgnoreCase("[GetACopy]"));
    }

    private boolean isBoardType(String line) {
        return (line.toLowerCase().startsWith("[boardtype"));
    }

    /**
     * For "[boardtype=16]", splitting on "=" gives "16]", and splitting on "]" gives "16", so the
     * result is 16. A line without "=" or with a non-numeric value gives -1. Parsing is decimal,
     * so board ids must be written in decimal.
     */
    private int getBoardType(String line) {
        int type = -1;
        String[] result = line.split("=");
        if (result.length > 1) {
            result = result[1].split("]");
            if (result.length > 0) {
                try {
                    type = Integer.parseInt(result[0]);
                } catch (NumberFormatException nfe) {
                }
            }
        }
        return (type);
    }

    private String[] addString(String[] array, String str) {
        String[] tmp = new String[array.length + 1];
        int i;
        for (i = 0; i < array.length; i++) {
            tmp[i] = array[i];
        }
        tmp[array.length] = str;
        return (tmp);
    }

    /**
     * Returns true whenever the array is non-empty, even if no action flag is set; in that case
     * nothing is stored.
     */
    private boolean processAccumulatedStrings(String[] array, boolean isRemove, boolean isAdd, boolean isCopy, int boardType) {
        if (array.length > 0) {
            IdFileArrayPair idfap = new IdFileArrayPair(boardType, array);
            if (isRemove) {
                zanardi_files_to_remove_.add(idfap);
            }
            else if (isAdd) {
                zanardi_files_to_add_.add(idfap);
            }
            else if (isCopy) {
                zanardi_files_to_copy_.add(idfap);
            }
            return (true);
        }
        return (false);
    }

    /**
     *  Determines the board type and installs the software for it.
     */
    void doInstall() {
        // Call Telnet to determine the type of board installed and call corresponding
        // routine to install software for that board type.
        int boardType = -1;
        // If boardID is supplied and it is not -1, then use it
        if ((null == boardID_) || (boardID_.equals("-1")) || (boardID_.equals(""))) {
            // A null, empty or "-1" board ID makes the code ask the device over telnet. Any other
            // value must parse as a decimal integer, or a failure is reported and nothing runs.
            try {
                // Determine board type
                displayMethods_.setProgressTaskName("Connecting and determining board type ...");
                boardType = utils_.telnetGetBoardVersion();
            } catch (DoneException de) {
                displayMethods_.setFailure(ipAddress_ + ": doInstall() " + de.getMessage(),
                        "No change to device.");
                return;
            }
        }
        else {
            try {
                boardType = Integer.parseInt(boardID_);
            } catch (NumberFormatException nfe) {
                displayMethods_.setFailure(ipAddress_, "NumberFormatException parsing boardType - No change to device. " + boardID_);
                return;
            }
        }

        // Based on board type, call appropriate method to perform the actual installation
        switch (boardType) {
            // A board type not listed here, including -1, reaches default and returns without
            // installing or reporting anything.
            case ID_ZANARDI_SERIES:
            case ID_ZANARDI_SERIES_P10:
            case ID_ZANARDI_SERIES_P11:
            case ID_ZANARDI_SERIES_P12:
            case ID_ZANARDI_SERIES_P13:
            case ID_ZANARDI_SERIES_P15:
            case ID_ZANARDI_SERIES_P16:
            case ID_ZANARDI_SERIES_P17:
            case ID_ZANARDI_SERIES_P18:
            case ID_ZANARDI_SERIES_P19:
                installZanardiProducts(boardType);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the stages in order: unload and optional reboot, removals, adds, copies, binary
     * install, final reboot. A DoneException from any stage skips all later stages. Every outcome
     * is reported with the same installState text.
     */
    void installZanardiProducts(int boardType) {
        String installState = "installZanardiProducts() - No change to device.";
        try {
            // Stages of installation:
            // 1 Stop and unload VP around optional reboot
            // 2 File removals
            // 3 File adds/replacements
            // 4 File copies
            // 5 Binary file install
            // 6 Optional reboot
            displayMethods_.setProgressTaskName("Preliminary steps");
            boolean isZanardi = false;
            boolean isStandardP = false;
            boolean isP19 = false;
            // At most one flag becomes true, and an unlisted type leaves all three false.
            if (boardType == ID_ZANARDI_SERIES_P19) {
                isP19 = true;
            } else if ((boardType == ID_ZANARDI_SERIES_P10)
                    || (boardType == ID_ZANARDI_SERIES_P11)
                    || (boardType == ID_ZANARDI_SERIES_P12)
                    || (boardType == ID_ZANARDI_SERIES_P13)
                    || (boardType == ID_ZANARDI_SERIES_P15)
                    || (boardType == ID_ZANARDI_SERIES_P16)
                    || (boardType == ID_ZANARDI_SERIES_P17)
                    || (boardType == ID_ZANARDI_SERIES_P18)) {
                isStandardP = true;
            } else if (boardType == ID_ZANARDI_SERIES) {
                isZanardi = true;
            }
            // Any result other than kOk becomes a CancelledException, so it is reported as a
            // cancellation rather than a failure.
            if (utils_.zOfflineUnloadVpAndReboot(isZanardi, isStandardP, isP19) != ErrorType.kOk) {
                throw new CancelledException();
            }

            String[] filenames = zanardi_files_to_remove_.getFilesForId(boardType);
            if ((null != filenames) && (filenames.length > 0)) {
                int i;
                for (i = 0; i < filenames.length; i++) {
                    utils_.zFileRemove(filenames[i]);
                }
            }

            filenames = zanardi_files_to_add_.getFilesForId(boardType);
            if ((null != filenames) && (filenames.length > 0)) {
                int i;
                for (i = 0; i < filenames.length; i++) {
                    // Add and copy entries have the form "source, destination" and are split on
                    // commas, with both parts trimmed. An entry without a comma is skipped, and
                    // fields after the second are ignored. For example, "a.bin , /opt/a.bin" calls
                    // zFileCopy("a.bin", "/opt/a.bin").
                    String[] names = filenames[i].split(",");
                    if (names.length > 1) {
                        utils_.zFileCopy(names[0].trim(), names[1].trim());
                    }
                }
            }

            filenames = zanardi_files_to_copy_.getFilesForId(boardType);
            if ((null != filenames) && (filenames.length > 0)) {
                int i;
                for (i = 0; i < filenames.length; i++) {
                    String[] names = filenames[i].split(",");
                    if (names.length > 1) {
                        utils_.zFileGetCopy(names[0].trim(), names[1].trim());
                    }
                }
            }

            String binFileName = zanardi_bin_files_.getFileForId(boardType);
            // Stays false when no binary is mapped, in which case a requested reboot always
            // happens at the end.
            boolean allreadyRebooted = false;
            if (null != binFileName) {
                // Install the binary file for this board type
                long crc = 0;

                displayMethods_.setOverallProgress(5);
                displayMethods_.setProgressTaskName("Copying binary file to device ...");
                allreadyRebooted = utils_.zBinFileInstall(boardType, binFileName, crc, softwareVersion_);
            }

            // Reboots only when rebootAtFinish was called and zBinFileInstall did not report that
            // it had already rebooted.
            if (reboot_ && (!allreadyRebooted)) {
                displayMethods_.setProgressTaskName("Rebooting...");
                utils_.zReboot();
            }

        } catch (CancelledException de) {
            // This catch must stay ahead of the DoneException catch, because CancelledException is
            // a subclass and Java rejects the unreachable handler.
            displayMethods_.setCancelled(de.getMessage(), installState);
        } catch (DoneException de) {
            displayMethods_.setFailure(ipAddress_ + ": DoneException = " + de.getMessage(), installState);
        } catch (Throwable ex) {
            displayMethods_.setFailure("Unknown error: Throwable caught: " + ex.toString(), installState);
        }
    } 
} // class DeviceInstallApp

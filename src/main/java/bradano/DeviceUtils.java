/*
 * Installs software on a networked vision device and queries its state, using three channels: a
 * vdcomm session, a telnet console and plain HTTP/TCP sockets. initializations must succeed before
 * the z-prefixed file, reboot and unload methods run, because they read the shared logonManager_,
 * userSession_, visionDeviceManager_ and fileManager_ fields it fills; each of those methods
 * throws DoneException when the manager it needs is null. zBinFileInstall compares the device
 * version and then streams a binary over a raw socket in a line-based handshake, pacing progress
 * and cancellation through the UiDisplayMethods set by setUiDisplayMethods.
 * zOfflineUnloadVpAndReboot backs files up to the client, reboots, reconnects through
 * initializations and restores them. The telnet session is cached in qt_ and reused across calls.
 */
package bradano;

import com.jscape.inet.telnet.QuickTelnet;
import com.jscape.inet.telnet.TelnetException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.zip.CRC32;

import vdcomm.Camera;
import vdcomm.ErrorChecker;
import vdcomm.FileCamera;
import vdcomm.FileManager;
import vdcomm.LogonManager;
import vdcomm.TaskManager;
import vdcomm.UserSession;
import vdcomm.VisionDeviceInfo;
import vdcomm.VisionDeviceManager;

import vdm.ErrorType;
import vdm.ErrorTypeHolder;

public class DeviceUtils
{
    /**
     * Set by initializations; released, then replaced by a new logon, when
     * zOfflineUnloadVpAndReboot reboots the device.
     */
    private   LogonManager logonManager_ = null;
    private   UserSession userSession_ = null;
    private   VisionDeviceManager visionDeviceManager_ = null;
    /**
     * Non-null only after a successful initializations; the file helpers check it before use.
     */
    private   FileManager fileManager_ = null;
    /**
     * Must be set through setUiDisplayMethods before almost any method here runs, since they
     * report progress through it without a null check.
     */
    private   UiDisplayMethods displayMethods_ = null;
    /**
     * Cached telnet session: getQuickTelnet reuses it while non-null, and killQuickTelnet clears
     * it so the next call reconnects.
     */
    private   QuickTelnet qt_ = null;
    private   String ipAddress_ = null;
    /**
     * Local folder that zFileCopy, zFileGetCopy and zBinFileInstall resolve file names against.
     */
    private   String installerPath_ = null;
    final String telnetUsername = "TELNET_USERNAME_PLACEHOLDER";
    final String telnetPassword = "TELNET_PASSWORD_PLACEHOLDER";
    /**
     * Shell prompt text handed to QuickTelnet; output collected for a command runs up to this
     * prompt.
     */
    final String telnetPrompt = "/$";
    final String telnetLoginPrompt = "username:";
    /**
     * Credentials that zOfflineUnloadVpAndReboot uses to log back on after it reboots the device.
     */
    final String OcrVbUsername_ = "OCRVB_USERNAME_PLACEHOLDER";
    final String OcrVbPassword_ = "OCRVB_PASSWORD_PLACEHOLDER";
    
    
    public DeviceUtils( String ipAddress, String installerPath )
    {
        ipAddress_ = ipAddress;
        installerPath_ = installerPath;
    }
   
    /**
     * Logs on and walks the chain logon manager, session, device manager, file manager, storing
     * each in its field; any exception returns false, possibly leaving the earlier fields set from
     * this attempt.
     */
    boolean initializations( String userName, String password )
    {
        ErrorTypeHolder eth = new ErrorTypeHolder();

        try 
        {
            logonManager_ = LogonManager.getLogonManager( ipAddress_ , null, false );
            userSession_ = logonManager_.logon( userName , password,  eth);
            visionDeviceManager_  = userSession_.getVisionDeviceManager( eth );
            fileManager_ = visionDeviceManager_.getFileManager(eth);
        }
        catch (Exception ex) 
        {
            return false;
        }
        // Success is judged only by the last link; the ErrorTypeHolder is not inspected, so an
        // error reported there counts as failure only when it leaves fileManager_ null.
        return (null != fileManager_);
    }

    /**
     * Returns true whenever the comparison cannot be made (no logon, or device info lookup reports
     * an error), so callers go ahead with an install in doubt.
     */
    boolean isSoftwareVersionDifferent( String versionString ) 
    {
        if ( null == visionDeviceManager_ ) 
            return true;

        ErrorTypeHolder eth = new ErrorTypeHolder();
        VisionDeviceInfo info = visionDeviceManager_.getVisionDeviceInfo( eth );
    
        if (ErrorChecker.isError(eth))
        {   // Can't identify the tested device.
            return true;
        }

        String deviceVersion = info.getVisionDeviceManagerVersion();
        // All whitespace is stripped and case ignored, so "1.2 .3A" and "1.2.3a" count as the same
        // version and the method returns false.
        deviceVersion = deviceVersion.replaceAll("\\s","");
        versionString = versionString.replaceAll("\\s","");
        return !deviceVersion.equalsIgnoreCase(versionString);
    }
    
    
    public void setUiDisplayMethods( UiDisplayMethods displayMethods )
    {
        displayMethods_ = displayMethods;
    }
    
    /**
     * Runs "revs" on the telnet console and returns the integer that follows the token "Board:";
     * progress goes to 1 of 2 before connecting and 2 only on success.
     */
    public int telnetGetBoardVersion( ) throws DoneException
    {
        String cmd = "revs";
        
        displayMethods_.setProgressTaskInfo("Connecting to " + ipAddress_);
        displayMethods_.setMaxProgress(2);
        displayMethods_.setProgress(1);
        
        QuickTelnet qt = getQuickTelnet();  
        
        try 
        {
            String cmdResult = qt.execute(cmd);
            
            // execute may return before the line holding "assy:" arrives; waitFor then reads on
            // until that text shows up.
            if (cmdResult.indexOf("assy:") < 0)
                cmdResult = qt.waitFor("assy:", true);
            
            // CR and LF become spaces so the split on runs of spaces yields one flat token list;
            // for output "... Board: 12 assy: ..." the token after "Board:" is "12" and 12 is
            // returned.
            cmdResult = cmdResult.replace('\r',' ');
            cmdResult = cmdResult.replace('\n',' ');
            String[] tokens = cmdResult.split(" +");
            for(int i = 0; i < tokens.length; i++) 
            {
                if("Board:".equals(tokens[i]))
                {
                    String boardVerString = tokens[i+1];
                    try 
                    {
                        int result = Integer.parseInt(boardVerString);
                        displayMethods_.setProgress(2);
                        return result;
                    } 
                    catch (NumberFormatException e) 
                    {
                        throw new DoneException("telnetGetBoardVersion: Could not determine device type");
                    }
                }
            }
           // Reached when no "Board:" token appears at all; a non-numeric token after it fails in
           // the catch above with the same message.
           throw new DoneException("telnetGetBoardVersion: Could not determine device type");
        }
        catch (TelnetException e) 
        {
            throw new DoneException("telnetGetBoardVersion: Could not connect to device " + ipAddress_, e);
        }
        catch (IOException e) 
        {
            throw new DoneException("telnetGetBoardVersion: IO Error", e);
        }
    }
    
    
    /**
     * Runs "sysname" and returns the text between the first occurrence of "sysname" and the next
     * colon, trimmed; for output "sysname CAM7:" the result is "CAM7".
     */
    public String telnetGetBoardIdViaSysname( ) throws DoneException
    {
        String cmd = "sysname";

        displayMethods_.setProgressTaskInfo("Connecting to " + ipAddress_);
        displayMethods_.setMaxProgress(2);
        displayMethods_.setProgress(1);
        
        QuickTelnet qt = getQuickTelnet();              
        
        try 
        {
            String cmdResult = qt.execute(cmd);
            
            // The output includes the command word, so the piece after the first "sysname" holds
            // the answer; with no such piece the method ends in the DoneException below.
            String tokens[] = cmdResult.split("sysname");
            if (tokens.length > 1)
            {
                tokens = tokens[1].split(":");
                if (tokens.length > 0)
                {
                    return tokens[0].trim();
                }
            }
            
            throw new DoneException("telnetGetBoardIdViaSysname: Could not determine board type");
        }
        catch (TelnetException e) 
        {
            throw new DoneException("telnetGetBoardIdViaSysname: Could not connect to device " + ipAddress_, e);
        }
        catch (IOException e) 
        {
            throw new DoneException("telnetGetBoardIdViaSysname: IOException", e);
        }
    }

    /**
     * Only opens and closes a TCP connection to port 80; no HTTP request is sent, so this proves
     * the port accepts connections, not that a web server answers.
     */
    public void httpPing() throws DoneException  
    {
        try 
        {
            Socket s = new Socket(ipAddress_, 80);
            s.close();
        } 
        catch (Exception e) 
        {
            throw new DoneException("HTTP: Could not connect to device " + ipAddress_, e);
        }
    }
    
    /**
     * Removes one path on the device and returns the file manager's status; an exception from the
     * removal propagates unchanged.
     */
    ErrorType zFileRemove( String filepathToRemove ) throws Exception
    {
        ErrorType et = ErrorType.kOk;

        displayMethods_.setProgressTaskInfo("removing file...");
        
        if ( null == fileManager_ )
        {
           throw new DoneException("FileManager not initialized.");
        }
        try
        {
            displayMethods_.setDebugText("removing file: " + filepathToRemove );
            et = fileManager_.remove( filepathToRemove );
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return et;
    }
    
    /**
     * Copies a local file to the device path "to", looking first under installerPath_ and then
     * under the fixed "C:/Zanardi/" folder; the first that exists is used.
     */
    ErrorType zFileCopy( String from, String to ) throws Exception
    {
        ErrorType et = ErrorType.kOk;
        File file;

        displayMethods_.setProgressTaskInfo("copying file...");
        
        file = new File(installerPath_ + "/" + from);
        if (!file.exists())
        {
            file = new File("C:/Zanardi/" + from);
        }
        if ( (!file.exists()) )
        {
            throw new DoneException(file.getPath() + " does not exist.");
        }
        
        if (null == fileManager_)
        {
           throw new DoneException("FileManager not initialized.");
        }
        
        try
        {
            displayMethods_.setDebugText("copying file: " + file.getPath() );
            // The destination is removed first; its status is overwritten by the copy's, so only
            // the copy result reaches the caller.
            et = fileManager_.remove( to );
            et = fileManager_.copyFileFromClient( file.getPath() , to );
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return et;
    }
    
    /**
     * Copies a device file to installerPath_/to on the client and returns the copy status.
     */
    ErrorType zFileGetCopy( String from, String to) throws Exception
    {
        ErrorType et = ErrorType.kOk;

        displayMethods_.setProgressTaskInfo("copying file...");
        
        if ( null == fileManager_)
        {
           throw new DoneException("FileManager not initialized.");
        }
        
        try
        {
            displayMethods_.setDebugText("copying file: " + from );
            et = fileManager_.copyFileToClient( from , installerPath_ + "/" + to );
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return et;
    }
    
    /**
     * Asks the device manager to restart and returns its status; nothing here waits for the device
     * to come back.
     */
    ErrorType zReboot() throws Exception
    {
        ErrorType et = ErrorType.kOk;
            
        displayMethods_.setProgressTaskInfo("rebooting...");
        
        if ( null == visionDeviceManager_ )
        {
           throw new DoneException("VisionDeviceManager not initialized.");
        }
        try
        {
            displayMethods_.setDebugText("rebooting..." );
            et = visionDeviceManager_.restart();
        }
        catch (Exception ex)
        {
            throw ex;
        }
        return et;
    }
    
    /**
     * Prepares a device for a new install according to the three flags, in a fixed order: go
     * offline (P19), unload programs and images (Zanardi), then back up settings, reboot,
     * reconnect and restore (P19 or standard P).
     */
    ErrorType zOfflineUnloadVpAndReboot( boolean isZanardi, boolean isStandardP, boolean isP19) throws Exception
    {
        ErrorTypeHolder eth = new ErrorTypeHolder();
        // kInvalidParm is returned only when all three flags are false; every other path that
        // completes returns kOk.
        ErrorType et = ErrorType.kInvalidParm;

        if (!isZanardi && !isStandardP && !isP19) {
            //don't have to do anything here
            return et;
        }

        if ( null == visionDeviceManager_ )
        {
           throw new DoneException("VisionDeviceManager not initialized.");
        }

        try
        {
            TaskManager taskManager = visionDeviceManager_.getTaskManager( eth );

            if( isP19 )
            {
                displayMethods_.setProgressTaskInfo("going offline...");
                taskManager.online(false);
            }

            if( isZanardi )
            {
                displayMethods_.setProgressTaskInfo("unloading all vision programs...");
               taskManager.removeAllInspectionApps();
               // Fixed pause after removing the inspection apps, before the camera object is
               // fetched.
               Thread.sleep(4000);

               // From here on eth is checked after each lookup; a non-kOk value aborts with
               // DoneException.
               Camera camera = visionDeviceManager_.getCamera(eth);
               if (eth.value != ErrorType.kOk) 
               {
                   throw new DoneException("Failed to get Camera!");
               }
               FileCamera fileCamera;

               displayMethods_.setProgressTaskInfo("unloading all images...");

               fileCamera = camera.getFileCamera(eth);
               if (eth.value != ErrorType.kOk) 
               {
                   throw new DoneException("Failed to get FileCamera!\n");
               }

               fileCamera.removeAll();
               Thread.sleep(1000);
            }            

            if( isP19 || isStandardP )
            {
                displayMethods_.setProgressTaskInfo("removing settings files...");

                //copy and then remove these files before reboot; a file whose copy failed stays
                //on the device and is not restored after the reboot
                boolean settingsSaved = fileManager_.copyFileToClient( "/cf/settings.xml", "settings.xml" ) == ErrorType.kOk;
                // Backups go to bare names, relative to the client's working directory rather than
                // installerPath_, and the device copy is removed only when its backup succeeded.
                if (settingsSaved)
                    fileManager_.remove( "/cf/settings.xml" );

                boolean devInfoSaved = fileManager_.copyFileToClient( "/cf/DevInfo.xml", "DevInfo.xml" ) == ErrorType.kOk;
                if (devInfoSaved)
                    fileManager_.remove("/cf/DevInfo.xml");

                boolean calibrationSaved = fileManager_.copyFileToClient( "/cf/CameraCalibration.xml", "CameraCalibration.xml" ) == ErrorType.kOk;
                if (calibrationSaved)
                    fileManager_.remove("/cf/CameraCalibration.xml");


                boolean defaultsSaved = false;
                // DefaultSettings.xml is handled only for P19; defaultsSaved stays false
                // otherwise, so the restore step below skips it.
                if( isP19 ){
                    defaultsSaved = fileManager_.copyFileToClient( "/cf/DefaultSettings.xml", "DefaultSettings.xml" ) == ErrorType.kOk;
                    if (defaultsSaved)
                        fileManager_.remove("/cf/DefaultSettings.xml");
                }

                //rebooting
               displayMethods_.setProgressTaskInfo("waiting for automatic restart of the camera...");

               visionDeviceManager_.restart();

               // The old handles are released after the restart because the session dies with the
               // reboot; initializations below replaces all four fields.
               logonManager_.release();
               userSession_.release();
               visionDeviceManager_.release();
               System.gc();

               //  Wait 80 seconds for the camera to reboot, then reconnect.
               displayMethods_.setDebugText("");
               displayMethods_.enableDebugText(true);

               // 80 one-second sleeps with the debug text alternating: even counts show the
               // rebooting message, odd counts "Please wait.".
               for (int i = 0; i < 80; i++)
               {
                   Thread.sleep(1000);
                   if(i%2 == 0)
                   {
                       displayMethods_.setDebugText("Device is rebooting...");
                   } 
                   else 
                   {
                       displayMethods_.setDebugText("Please wait.");
                   }
               }
               displayMethods_.setDebugText("Please wait.");

               displayMethods_.setProgressTaskInfo("trying to reconnecting to the camera...");

               // Reconnect is attempted at most twice. If both attempts fail, the install of this
               // device fails here, the backed-up files left on the client.
               int maxAttempt = 2;
               int i = 0;
               // initializations runs before i is tested again, so it is called at most twice; if
               // the first call succeeds i stays 0, if only the second succeeds i ends at 1.
               while((i < maxAttempt)&&(!initializations( OcrVbUsername_ , OcrVbPassword_)))
               {
                   i++;
                   displayMethods_.setProgressTaskInfo("Some error in the first attempt, trying again...");
               }

               // i reaches 2 only when both attempts failed.
               if (i==maxAttempt) {
                   displayMethods_.setProgressTaskInfo("Problem reconnecting to the device!");
                   displayMethods_.setDebugText("Error!");
                   throw new DoneException("Problem reconnecting to the device!");
               }

               displayMethods_.setDebugText("");
               displayMethods_.enableDebugText(false);
               displayMethods_.setProgressTaskInfo("Device rebooted correctly!");

               //this should be after reboot
               if (settingsSaved)
                   fileManager_.copyFileFromClient( "settings.xml", "/cf/settings.xml" );

               if (devInfoSaved)
                   fileManager_.copyFileFromClient( "DevInfo.xml", "/cf/DevInfo.xml" );

               if (calibrationSaved)
                   fileManager_.copyFileFromClient( "CameraCalibration.xml", "/cf/CameraCalibration.xml" );

               if( defaultsSaved ){
                   fileManager_.copyFileFromClient( "DefaultSettings.xml", "/cf/DefaultSettings.xml" );
               }
           }

        }
        catch (Exception ex)
        {
            throw ex;
        }
        return ErrorType.kOk;
    }
    
    /**
     * Uploads the named binary only when isSoftwareVersionDifferent reports a mismatch; returns
     * true after a completed upload and false when the versions match and nothing is sent.
     */
    boolean zBinFileInstall( int boardType, String filename, long crc, String softwareVersion ) throws Exception 
    {
        if (isSoftwareVersionDifferent(softwareVersion))
        {  
           displayMethods_.setProgressTaskInfo("Starting Update.");
           File file = new File(installerPath_ + "/" + filename);
           if ( (!file.exists()) )
           {
               throw new DoneException(file.getPath() + " does not exist.");
           }
           try
           {
               displayMethods_.setDebugText( "FileUpload: " + file.getPath() );
               displayMethods_.setOverallProgress(10);
               zBinFileUpload( boardType, file, crc);
               return true;
           }
           catch (Exception ex)
           {
               throw ex;
           }
        }
        return false;
    }

    /**
     * Streams a file to the device on port 10030: length line, CRC line, raw bytes, then waits
     * while the device writes flash and reboots; every reply line containing "rror" aborts.
     */
    void zBinFileUpload( int boardType, File file, long expectedCrc ) throws DoneException
    {
        final int port = 10030;
        int socket_timeout;
        int flashWriteTimePerMb;
        boolean dumbWait;
        // The listed board series get a 60 s socket timeout, a 15 s per MB flash estimate and
        // timed waiting; all other boards get 15 s, 10 s per MB and device-reported progress.
        switch (boardType) 
        {
          case DeviceInstallApp.ID_ZANARDI_SERIES_P10:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P11:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P12:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P13:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P15:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P16:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P17:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P18:
          case DeviceInstallApp.ID_ZANARDI_SERIES_P19:
            socket_timeout = 60000;
            flashWriteTimePerMb = 15;
            dumbWait = true;
            break;
          default:
            socket_timeout = 15000;
            flashWriteTimePerMb = 10;
            dumbWait = false;
            break;
        }

        Socket sock = null;
        OutputStream outStream = null;
        InputStream inStream = null;  
        PrintWriter pw = null;
        FileInputStream fis = null;

        // The read buffer is limited to half of the free heap.
        long filelen = file.length();
        long avail = Runtime.getRuntime().freeMemory();
        avail = avail/2;
        // With a 5 MB file and 200 MB free, avail becomes 100 MB and the buffer is 5 MB; a file
        // larger than half the free heap is read in several chunks of that size.
        int bufsize = (int)((filelen>avail)?avail:filelen);
        byte[] buf = new byte[bufsize];
        CRC32 crc = new CRC32();
        try 
        {
            fis = new FileInputStream(file);
            int total = 0;
            // First pass over the file only computes the CRC32 that is sent before the data.
            do 
            {
                int len = fis.read(buf);
                if (len < 0) 
                {
                    break;
                }
                crc.update(buf, 0, len);
                total += len;
            } while (total < filelen);
            fis.close(); fis = null;
        
            long crcValue = crc.getValue();      

            // Create socket connection
            sock = new Socket( ipAddress_ , port);
            // The timeout applies to every readLine below, so a device that stops answering ends
            // the upload with an exception after socket_timeout milliseconds.
            sock.setSoTimeout(socket_timeout);
            outStream = sock.getOutputStream();
            // Autoflush makes each println go out at once, which the line-by-line handshake needs.
            pw = new PrintWriter( outStream, true );

            inStream = sock.getInputStream();
            BufferedReader br = new BufferedReader( new InputStreamReader( inStream ) );

            String strFileLen = Long.toString( filelen );
            pw.println( strFileLen );
            String strLenAck = br.readLine();
            // Matching "rror" catches both "Error" and "error"; a null reply means the device
            // closed the connection.
            if ((null == strLenAck)|| strLenAck.contains("rror")) 
            {
                throw new Exception("File length not acknowledged");
            }
            displayMethods_.setProgressTaskInfo(strLenAck);
            displayMethods_.setOverallProgress(10);

            String strCRC = Long.toString( crcValue );
            // The CRC is sent as the unsigned decimal value from CRC32.getValue.
            pw.println( strCRC );
            
            String strCRCAck = br.readLine();
            if ((null == strCRCAck)|| strCRCAck.contains("rror")) 
            {
                throw new Exception("CRC not acknowledged");
            }
            displayMethods_.setProgressTaskInfo(strCRCAck);
            displayMethods_.setOverallProgress(25);

            // We are ready for the camera to start downloading the file to the target
            fis = new FileInputStream(file);
            total = 0;
            // Second pass reads the file again from the start and writes the raw bytes with no
            // framing; the device knows where they end from the length already sent.
            do 
            {
                int len = fis.read(buf);
                if (len < 0) {
                    break;
                }
                outStream.write(buf, 0, len);
                total += len;
            } while (total < filelen);
            
            // Make sure the CRC matched. The device should have validated the CRC 
            //    and be ready to "burn" the data.
            String strCRCResult = br.readLine();
            if ((null == strCRCResult)|| strCRCResult.contains("rror")) 
            {
                throw new Exception("CRC error " + strCRCResult);
            }
            displayMethods_.setProgressTaskInfo(strCRCResult);
            displayMethods_.setOverallProgress(50);

            // Whole megabytes, truncated: a 5.5 MB file gives mbs 5, and with 15 s per MB the
            // timed wait lasts 75 s; a file under 1 MB gives 0 and no timed wait.
            int mbs = (int)(filelen/(1024L*1024L));
            int totalSeconds = mbs*flashWriteTimePerMb;
            displayMethods_.setProgressTaskInfo("Storing data to non-volatile memory.");
            boolean prevState = displayMethods_.isDebugTextEnabled();
            displayMethods_.enableDebugText(true);
            displayMethods_.setDebugText("Do not power off the device!");
            int flipflop = 0;
            
            // For this board the extra line is read whatever dumbWait was set to above.
            if (boardType == DeviceInstallApp.ID_ZANARDI_SERIES)
            {
                // Skip one extra line; if it can't be read, fall back to timed waiting.
                try
                {
                    strCRCResult = br.readLine();
                }
                catch (Exception ex)
                {
                    dumbWait = true;
                }
            }
            
            if (true == dumbWait) 
            {
                String totalMbs = Integer.toString( mbs );
                displayMethods_.setMaxProgress(totalSeconds);
                // Shown megabytes are derived from elapsed seconds: after 31 s at 15 s per MB the
                // text reads "2MB of 5MB".
                for (int i = 0; i < totalSeconds; i++ )
                {
                    displayMethods_.doSleep(1000);
                    displayMethods_.setProgress(i);
                    checkCancelled();
                    
                    String currentMbs = Integer.toString( i / flashWriteTimePerMb );
                    displayMethods_.setProgressTaskInfo("Storing data to non-volatile memory. " + currentMbs + "MB of " + totalMbs + "MB stored.");
                    flipflop++;
                    if (flipflop%2==1) 
                    {
                        displayMethods_.setDebugText("Do not power off the device!");
                    } 
                    else 
                    {
                        displayMethods_.setDebugText("Please wait.");
                    }
                }
            } 
            else 
            {   // This is the non-volatile storage responsiveness method where the vdm will
                //     report the progress. This is like a ping back.
                displayMethods_.setMaxProgress(100);
                int percent=0;
                String strFlashWrite;
                // Only an exact 100 ends the loop; a line with no space past position 0 leaves
                // percent unchanged and the next line is read.
                while (percent != 100)
                {
                    strFlashWrite = br.readLine();
                    // A null line means the device closed the connection: it is read once more
                    // after 100 ms, then the check below ends the upload. The socket read timeout
                    // set above is what ends a stalled device.
                    if (null == strFlashWrite)
                    {
                        displayMethods_.doSleep(100);
                        strFlashWrite = br.readLine();
                    }
                    if ((null == strFlashWrite)|| strFlashWrite.contains("rror")) 
                    {
                        throw new Exception("Error storing data to non-volatile.");
                    }
                    // The number is taken after the last space: for "Flash 42" pos is 5, the text
                    // shows " 42% complete" and percent becomes 42.
                    int pos = strFlashWrite.lastIndexOf(' ');
                    if (pos > 0)
                    {
                        StringBuilder sb = new StringBuilder("Storing data to non-volatile memory. ");
                        sb.append(strFlashWrite.substring(pos));
                        sb.append("% complete");
                        displayMethods_.setProgressTaskInfo(sb.toString());
                        percent = Integer.parseInt(strFlashWrite.substring(pos).trim());

                        displayMethods_.setProgress(percent);
                        flipflop++;
                        
                        if (flipflop%2==1) 
                        {
                            displayMethods_.setDebugText("Do not power off the device!");
                        } 
                        else 
                        {
                            displayMethods_.setDebugText("Please wait.");
                        }
                    }
                    checkCancelled();
                }
                // After 100% the device sends one more status line, shown as the task text.
                strFlashWrite = br.readLine();
                if ((null == strFlashWrite)|| strFlashWrite.contains("rror")) 
                {
                    throw new Exception("Error storing data to non-volatile.");
                }
                displayMethods_.setProgressTaskInfo(strFlashWrite);
            } 

            displayMethods_.setOverallProgress(75);
            
            // We should assume the vdm is rebooting and we can't connect to it.
            int numSeconds = mbs;
            // Other boards wait 15 s more than the megabyte count: a 5 MB file gives 20 s of
            // waiting.
            if (boardType != DeviceInstallApp.ID_ZANARDI_SERIES)
            {
                numSeconds += 15;
            }
            
            // Give time for reboot
            displayMethods_.setMaxProgress(numSeconds);
            displayMethods_.setProgressTaskInfo("Waiting for reboot...");
            for (int i = 0; i < numSeconds; i++ )
            {
                displayMethods_.doSleep(1000);
                displayMethods_.setProgress(i);
                checkCancelled();
                flipflop++;
                if (flipflop%2==1) 
                {
                    displayMethods_.setDebugText("Do not power off the device!");
                } 
                else 
                {
                    displayMethods_.setDebugText("Please wait.");
                }
            }
            
            displayMethods_.setOverallProgress(100);
            // The debug-text visibility saved before the flash phase is restored only on success.
            displayMethods_.enableDebugText(prevState);
        } 
        catch (DoneException de) 
        {
            throw de;           
        }
        catch (Exception ex) 
        {
           throw new DoneException("Error copying file " + file.getPath() + ":\n" + ex.toString(), ex );
        } 
        finally 
        {
            // Closing the file, the input stream and the socket in finally runs on every exit path.
            // A close failure here throws a new DoneException that replaces any exception already
            // in flight.
            if (null != fis) 
            {
                try 
                {
                    fis.close();
                } 
                catch (Exception ex) 
                {
                    throw new DoneException( "Error closing file " + ex.toString(), ex );
                }
            }
            if (null != inStream) 
            {
                try 
                {
                    inStream.close();
                } 
                catch (Exception ex) 
                {
                    throw new DoneException( "Error closing stream " + ex.toString(), ex );
                }
            }
            if (null != sock) 
            {
                try 
                {
                    sock.close();
                } 
                catch (Exception ex) 
                {
                    throw new DoneException( "Error closing socket " + ex.toString(), ex );
                }
            }
        }
    }
    
    /**
     * Sends a GET to /Offline/ and reads one reply line; the outcome is reported only through
     * debug text, and every failure is caught here.
     */
    public void httpSetStatusOffline()
    {
        final int MAX_NUM_STRINGS = 1;
        String[] statusStringArray = new String[MAX_NUM_STRINGS];

        displayMethods_.setProgressTaskInfo("Setting load module Offline");

        try 
        {
            BufferedReader fromURL;
            displayMethods_.setDebugText("httpSetOffline: Opening http://" + ipAddress_ + "/Offline/");
            
            displayMethods_.setDebugText("httpSetOffline: http://" + ipAddress_ + "/Offline connected");
            HttpURLConnection ucon = httpURLConnectVdmWebServer("/Offline/");

            displayMethods_.setDebugText("httpSetOffline: http://" + ipAddress_ + "/Offline opened");

            int code = ucon.getResponseCode(); // This will actually try to do the get request.
            displayMethods_.setDebugText("httpSetOffline: http://" + ipAddress_ + "/Offline opened: response code " + code);

            switch (code)
            {
                case HttpURLConnection.HTTP_OK:
                    InputStream ulStream = ucon.getInputStream();
                    displayMethods_.setDebugText("httpSetOffline: http://" + ipAddress_ + "/Offline stream opened");

                    InputStreamReader ulStreamReader = new InputStreamReader(ulStream);
                    displayMethods_.setDebugText("httpSetOffline: http://" + ipAddress_ + "/Offline reader opened");

                    fromURL = new BufferedReader(ulStreamReader );

                    displayMethods_.setDebugText("httpSetOffline: Reading http://" + ipAddress_ + "/Offline");
                    statusStringArray[0] = fromURL.readLine();
                    if (null == statusStringArray[0])
                    {
                        displayMethods_.setDebugText("httpSetOffline: Read http://" + ipAddress_ + "/Offline = null");
                    }
                    else
                    {
                        displayMethods_.setDebugText("httpSetOffline: Read http://" + ipAddress_ + "/Offline = " + statusStringArray[0]);
                    }
                    fromURL.close();
                    break;    
                    
                default:       
                    // A non-200 response is treated like a failure; the array is not returned, so
                    // this only affects the logged path.
                    statusStringArray = null;
                    break;
            }
        }
        catch (MalformedURLException mue) 
        {
           displayMethods_.setDebugText("httpSetOffline: MalformedURLException: " + mue.toString() + "");
           statusStringArray = null;
        }
        catch (IOException ioe) 
        {
           displayMethods_.setDebugText("httpSetOffline: IOException: " + ioe.toString() + "");
           statusStringArray = null;
        }
        catch (Throwable te) 
        {
           displayMethods_.setDebugText("httpSetOffline: Throwable: " + te.toString() + "");
           statusStringArray = null;
        }
        displayMethods_.setDebugText("httpSetOffline: Complete");
    }
    
    
    /**
     * Reads /IsOnline/ and reports online when its first line contains "rue", which matches both
     * "true" and "True"; a failed query, non-200 response or empty reply gives false.
     */
    public boolean httpGetStatusOnline() throws DoneException
    {
        // This method will return the status of whether http is "online" or "offline".
        boolean isOnline = false;
        
        String[] statusStringArray = httpGetIsOnline();
        if (null != statusStringArray)
        {
            int len = statusStringArray.length;
            displayMethods_.setDebugText("httpGetStatusOnline: array length = " + len);
            if (len > 0)
            {
                if (null != statusStringArray[0])
                {
                    displayMethods_.setDebugText("httpGetStatusOnline: Is 'rue' in array[0] (" + statusStringArray[0] + ")?");
                    if(statusStringArray[0].indexOf("rue") >= 0)
                    {
                        displayMethods_.setDebugText("httpGetStatusOnline: Found 'rue'");
                        isOnline = true;
                    }
                }
            }
        }
        
        displayMethods_.setDebugText("httpGetStatusOnline: Complete. Online = " + isOnline);
        return isOnline;
    }

    
    /**
     * Reads /status/ line by line into a fixed array of 100; returns null on any failure or
     * non-200 response.
     */
    public String[] httpGetStatus()
    {
        final int MAX_NUM_STRINGS = 100;
        String[] statusStringArray = new String[MAX_NUM_STRINGS];

        displayMethods_.setProgressTaskInfo("Querying load module status");
 
        try 
        {
           BufferedReader fromURL;
            displayMethods_.setDebugText("httpGetStatus: Opening http://" + ipAddress_ + "/status/");
            
            displayMethods_.setDebugText("httpGetStatus: http://" + ipAddress_ + "/status connected");
            HttpURLConnection ucon = httpURLConnectVdmWebServer("/status/");
            
            displayMethods_.setDebugText("httpGetStatus: http://" + ipAddress_ + "/status opened");
            int code = ucon.getResponseCode(); // This will actually try to do the get request.
            displayMethods_.setDebugText("httpGetStatus: http://" + ipAddress_ + "/status opened: response code " + code);
            switch (code)
            {
                case HttpURLConnection.HTTP_OK:
                    InputStream ulStream = ucon.getInputStream();
                    displayMethods_.setDebugText("httpGetStatus: http://" + ipAddress_ + "/status stream opened");
                    InputStreamReader ulStreamReader = new InputStreamReader(ulStream);
                    displayMethods_.setDebugText("httpGetStatus: http://" + ipAddress_ + "/status reader opened");
                    fromURL = new BufferedReader(ulStreamReader );

                    displayMethods_.setDebugText("httpGetStatus: Reading http://" + ipAddress_ + "/status");
                    // Reading stops at the first null line, which is stored, so every slot from
                    // there on is null; lines past the hundredth are not read.
                    for (int i = 0; i < MAX_NUM_STRINGS; i++)
                    {
                        statusStringArray[i]=fromURL.readLine();
                        if (null == statusStringArray[i])
                        {
                            displayMethods_.setDebugText("httpGetStatus: Read http://" + ipAddress_ + "/status line " + i + " = null");
                            break;
                        }
                        else
                        {
                            displayMethods_.setDebugText("httpGetStatus: Read http://" + ipAddress_ + "/status line " + i + " = " + statusStringArray[i]);
                        }
                    }
                    fromURL.close();
                    break;    
                    
                default:       
                    statusStringArray = null;
                    break;
            }
        } 
        catch (MalformedURLException mue) 
        {
           displayMethods_.setDebugText("httpGetStatus: MalformedURLException: " + mue.toString() + "");
           statusStringArray = null;
        }
        catch (IOException ioe) 
        {
           displayMethods_.setDebugText("httpGetStatus: IOException: " + ioe.toString() + "");
           statusStringArray = null;
        }
        catch (Throwable te) 
        {
           displayMethods_.setDebugText("httpGetStatus: Throwable: " + te.toString() + "");
           statusStringArray = null;
        }
        displayMethods_.setDebugText("httpGetStatus: Complete");
        return statusStringArray;
    }

    
    /**
     * Same request pattern as httpGetStatus but for /IsOnline/ and a single line; the one-element
     * array may hold null when the reply body is empty.
     */
    public String[] httpGetIsOnline() 
    {
        final int MAX_NUM_STRINGS = 1;
        String[] statusStringArray = new String[MAX_NUM_STRINGS];

        displayMethods_.setProgressTaskInfo("Querying load module IsOnline");
 
        try 
        {
            BufferedReader fromURL;
            displayMethods_.setDebugText("httpGetIsOnline: Opening http://" + ipAddress_ + "/IsOnline/");
            
            displayMethods_.setDebugText("httpGetIsOnline: http://" + ipAddress_ + "/IsOnline connected");
            HttpURLConnection ucon = httpURLConnectVdmWebServer("/IsOnline/");
            
            displayMethods_.setDebugText("httpGetIsOnline: http://" + ipAddress_ + "/IsOnline opened");
            int code = ucon.getResponseCode(); // This will actually try to do the get request.
            displayMethods_.setDebugText("httpGetIsOnline: http://" + ipAddress_ + "/IsOnline opened: response code " + code);
            switch (code)
            {
                case HttpURLConnection.HTTP_OK:
                    InputStream ulStream = ucon.getInputStream();
                    displayMethods_.setDebugText("httpGetIsOnline: http://" + ipAddress_ + "/IsOnline stream opened");
                    InputStreamReader ulStreamReader = new InputStreamReader(ulStream);
                    displayMethods_.setDebugText("httpGetIsOnline: http://" + ipAddress_ + "/IsOnline reader opened");
                    fromURL = new BufferedReader(ulStreamReader );

                    displayMethods_.setDebugText("httpGetIsOnline: Reading http://" + ipAddress_ + "/IsOnline");
                    statusStringArray[0]=fromURL.readLine();
                    if (null == statusStringArray[0])
                    {
                        displayMethods_.setDebugText("httpGetIsOnline: Read http://" + ipAddress_ + "/IsOnline line = null");
                    }
                    else
                    {
                        displayMethods_.setDebugText("httpGetIsOnline: Read http://" + ipAddress_ + "/IsOnline line = " + statusStringArray[0]);
                    }
                    fromURL.close();
                    break;    
                    
                default:       
                    statusStringArray = null;
                    break;
            }
        } 
        catch (MalformedURLException mue) 
        {
           displayMethods_.setDebugText("httpGetIsOnline: MalformedURLException: " + mue.toString() + "");
           statusStringArray = null;
        }
        catch (IOException ioe) 
        {
           displayMethods_.setDebugText("httpGetIsOnline: IOException: " + ioe.toString() + "");
           statusStringArray = null;
        }
        catch (Throwable te) 
        {
           displayMethods_.setDebugText("httpGetIsOnline: Throwable: " + te.toString() + "");
           statusStringArray = null;
        }
        displayMethods_.setDebugText("httpGetIsOnline: Complete");
        return statusStringArray;
    }

    /**
     * Polls /ApiVersion/ until it returns a number, using the retry counter as the progress value,
     * and returns that number.
     */
    public int httpGetApiVersion() throws DoneException
    {
        final int maxRetries = 120;
        int ver = 0;
        
        // The counter starts at 4 while the limit is 120, so up to 117 attempts are made (i = 4 to
        // 120) before DoneException.
        int i = 4;
        boolean done = false;

        displayMethods_.setProgressTaskInfo("Querying load module");
        displayMethods_.setMaxProgress(maxRetries);
        do
        {
            displayMethods_.setProgress(i);
            
            try 
            {
                BufferedReader fromURL;

                HttpURLConnection ucon = httpURLConnectVdmWebServer("/ApiVersion/");

                int code = ucon.getResponseCode(); // This will actually try to do the get request.
                switch (code)
                {
                    case HttpURLConnection.HTTP_OK:
                        fromURL = new BufferedReader(new InputStreamReader(ucon.getInputStream()));
                        String apiVerString = fromURL.readLine();
                        fromURL.close();
                        int apiVer = Integer.parseInt(apiVerString);
                        done = true;
                        ver = apiVer;
                        break;
                    
                    // Timeout responses retry immediately; other non-200 codes wait 2 s first, and
                    // connection errors from getResponseCode retry with no wait.
                    case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        break;
                    
                    default:
                        displayMethods_.doSleep(2000);
                        break;
                }
                // Every non-200 outcome is turned into an IOException so the retry limit below
                // handles all of them in one place.
                if (!done)
                    throw new IOException( "Could not find vdm running at " + ipAddress_);
            }
            catch (MalformedURLException mue) 
            {
                // A malformed URL ends polling and yields version 0 instead of an error.
                ver = 0;
                done = true;
            }
            catch (IOException ioe) 
            {
                if (i >= maxRetries)
                {
                    throw new DoneException( "Could not find vdm running at " + ipAddress_, ioe );
                }
            }
            i++;
        } while (!done);

        displayMethods_.setProgress(maxRetries);
        
        return ver;
    }
    
    /**
     * Polled inside the long wait loops so a user cancel aborts between one-second steps.
     */
    public void checkCancelled() throws CancelledException
    {
        if (displayMethods_.isCancelling())
        {
            throw new CancelledException();
        }
    }
    
    /**
     * Default path logs in with the telnet credentials.
     */
    private QuickTelnet getQuickTelnet() throws DoneException
    {
        return getQuickTelnet(true);
    }
    
    /**
     * Returns the cached session when present; otherwise tries up to 5 times, sleeping 5 s after
     * each failure, and throws with the last cause after the fifth.
     */
    private QuickTelnet getQuickTelnet(boolean login) throws DoneException
    {
        final int MAX_RETRIES = 5;
        int numRetries = 0;
        Throwable e = null;
        
        while (null == qt_)
        {
            qt_ = new QuickTelnet(ipAddress_,   telnetLoginPrompt,
                                                telnetPrompt);
            try
            {
                qt_.connect();
                if (login)
                {
                    qt_.login(telnetUsername, telnetPassword);
                }
                else
                {
                    // Without login the session is only marked logged in, so commands go to the
                    // console without sending the credentials.
                    qt_.setLoggedIn(true);
                }
                return qt_;
            }
            catch (TelnetException ex)
            {
                e = ex;
            }
            catch (IOException ex)
            {
                e = ex;
            }
            catch (Throwable ex)
            {
                e = ex;
            }
            // The failed object is dropped so the loop condition creates a fresh session on the
            // next attempt.
            qt_ = null;
            displayMethods_.doSleep( 5000 );
            numRetries++;
            if (numRetries >= MAX_RETRIES)
            {
                throw new DoneException("getQuickTelnet: MAX_RETRIES(" + numRetries + ") - Could not find device."
                                        + " (" + e + ")", e);
            }
        }
        return qt_;
    }
    
    /**
     * Disconnects any cached session and clears it so the next getQuickTelnet opens a new
     * connection.
     */
    private void killQuickTelnet()
    {
        if (null != qt_)
        {
            qt_.disconnect();
        }
        qt_ = null;
    }
    
    private HttpURLConnection httpURLConnectVdmWebServer(String url) throws DoneException
    {
        try 
        {
            URL ul = new URL( "http://" + ipAddress_ + url );
            return (HttpURLConnection)ul.openConnection();
        } 
        catch (Exception e) 
        {
            throw new DoneException("HTTP: Could not connect to device " + ipAddress_, e);
        }
        
    }
}

/*
 * An installer custom panel that, when shown, starts a background thread to uninstall from each
 * configured device. The thread reads a temp directory and a comma-separated device list from
 * installer variables, then runs a DeviceUninstallApp per address. It passes each run callbacks
 * that drive the progress panel, report cancellation and queue failures. setupUI must run before
 * panelIsDisplayed, because the thread reads the static panel_ and customCodePanelProxy_ it sets.
 * When the thread ends it sets isFinished_ and advances the wizard, and showing the panel again
 * only displays a completed message.
 */
package bradano;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Code panel that runs the uninstall on each configured device
 */
public class UninstallCodePanel extends CustomCodePanel
{
    /**
     * Makes setupUI idempotent, so a repeated call does not add a second progress panel.
     */
    private boolean isInited_ = false;
    /**
     * Set only at the end of UninstallThread.run. It gates okToContinue and whether
     * panelIsDisplayed starts a run.
     */
    private boolean isFinished_ = false;
    private UninstallThread updateThread_ = null;
    /**
     * Static and assigned in setupUI, then read from the background thread and its callbacks.
     */
    public static InstallProgressPanel panel_ = null;
    public static CustomCodePanelProxy customCodePanelProxy_ = null;
    private String[] ipAddresses_ = null;
    /**
     * Latched by isCancelling. Once true, the device loop skips every remaining address, and it is
     * cleared after the loop.
     */
    private boolean installCancelled_ = false;
    /**
     * Filled by setFailure with "reason\ndeviceStatus" entries, which are joined into one error
     * description after all devices.
     */
    private Vector failedMessages_ = new Vector();

    public UninstallCodePanel()
    {
    }

    public boolean setupUI(CustomCodePanelProxy customCodePanelProxy)
    {
        // A repeated call returns true without rebuilding the UI.
        if (isInited_)
        {
            return true;
        }
        isInited_ = true;

        customCodePanelProxy_ = customCodePanelProxy;
        panel_ = new InstallProgressPanel(customCodePanelProxy_, true);
        add(panel_);

        return true;
    }

    public void panelIsDisplayed()
    {
        // Each display before the run has finished starts a new UninstallThread.
        if (!isFinished_)
        {
            if (null != updateThread_)
            {
                updateThread_ = null;
            }

            updateThread_ = new UninstallThread();
            updateThread_.start();
        }
        else if (isFinished_)
        {
            // After completion only the status label stays visible, and the cancel button is
            // hidden with the progress widgets.
            panel_.jOverallProgressbar_.setVisible(false);
            panel_.jDeviceLabel_.setVisible(false);
            panel_.jTaskProgressbar_.setVisible(false);
            panel_.jTaskinfoLabel_.setVisible(false);
            panel_.jCancelButton_.setVisible(false);

            panel_.jTaskprogressLabel_.setText("Uninstall has already completed.");
        }
    }

    public boolean okToContinue()
    {
        // Returns false until the thread finishes, which holds the wizard on this panel during the
        // uninstall.
        return (isFinished_);
    }

    public String getTitle()
    {
        return ("Uninstalling...");
    }

    private class UninstallThread extends Thread
    {
        public void run()
        {
            String varUserTempDir = "USER_TEMP_DIR";
            String varDeviceIpAddress = "DEVICE_IP_ADDRESS";
            String varDeviceBoardIds = "DEVICE_BOARD_IDS";
            String varInstallSuccess = "PPT_INSTALL_SUCCESS";
            String varDeviceState = "PPT_DEVICE_STATE";
            String varErrorDescription = "PPT_ERROR_DESCRIPTION";
            String strERROR = "ERROR";
            String strCANCELLED = "CANCELLED";
            
            GUIAccess gui = (GUIAccess)customCodePanelProxy_.getService(GUIAccess.class);
            // Going back is disabled for the rest of the run, since goNext at the end is the only
            // way forward.
            gui.setPreviousButtonEnabled(false);

            String clientSourcePath = null;
            String ipAddress = null;

            try
            {
                // On failure the error is recorded and shown for six seconds, and the path falls
                // back to an empty string so the run still proceeds.
                clientSourcePath = (String) customCodePanelProxy_.getVariable(varUserTempDir);                                                            
            } 
            catch (Exception ex)
            {
                customCodePanelProxy_.setVariable(varErrorDescription, "Environment error: USER_TEMP_DIR not available.");
                customCodePanelProxy_.setVariable(varInstallSuccess, strERROR); 
                panel_.jDebugTextArea_.setText("getVariable(USER_TEMP_DIR) failed: " + ex.toString() + "\n" + "Value: " + clientSourcePath);
                panel_.jDebugTextArea_.setEnabled(true);

                try
                {
                    this.sleep(6000); // Allow time for the user to read the text
                }
                catch (InterruptedException ex1)
                {
                    // Nothing to do here... 
                }
                
                clientSourcePath = "";
            }

            try
            {
                // Resolves installer variable references inside the path. If this fails, the path
                // also becomes empty.
                clientSourcePath = customCodePanelProxy_.substitute(clientSourcePath);
            }
            catch (Exception ex)
            {
                customCodePanelProxy_.setVariable(varErrorDescription, "Environment error: $USER_MAGIC_FOLDER_8$ not available.");
                customCodePanelProxy_.setVariable(varInstallSuccess, strERROR); 
                panel_.jDebugTextArea_.setText("substitute($USER_MAGIC_FOLDER_8$) failed: " + ex.toString() + "\n" + "Value: " + clientSourcePath);
                panel_.jDebugTextArea_.setEnabled(true);

                try
                {
                    this.sleep(6000); // Allow time for the user to read the text
                }
                catch (InterruptedException ex1)
                {
                    // Nothing to do here... 
                }
                
                clientSourcePath = "";
            }

            panel_.jDebugTextArea_.setText("clientSourcePath: " + clientSourcePath);

            try
            {
                // If this throws, ipAddress becomes "0", one token, so the loop still makes a
                // single attempt with that value.
                ipAddress = (String) customCodePanelProxy_.getVariable(varDeviceIpAddress); 
            }
            catch (Exception ex)
            {
                customCodePanelProxy_.setVariable(varErrorDescription, "Environment error: DEVICE_IP_ADDRESS not available.");
                customCodePanelProxy_.setVariable(varInstallSuccess, strERROR);
                panel_.jDebugTextArea_.setText("getVariable(DEVICE_IP_ADDRESS) failed: " + ex.toString() + "\n" + "Value: " + ipAddress);
                panel_.jDebugTextArea_.setEnabled(true);
                ipAddress = "0";
            }

            // These callbacks are handed to every DeviceUninstallApp and update Swing components
            // directly from this background thread.
            UiDisplayMethods uiDisplayMethods = new UiDisplayMethods()
            {
                public void setCancelled(String reason, String deviceStatus)
                {
                    customCodePanelProxy_.setVariable(varErrorDescription, reason);
                    customCodePanelProxy_.setVariable(varDeviceState, deviceStatus); 
                    customCodePanelProxy_.setVariable(varInstallSuccess, strCANCELLED);
                }
                
                // Only queues the message, which is published after all devices are processed.
                public void setFailure(String reason, String deviceStatus)
                {
                    failedMessages_.add(reason + "\n" + deviceStatus);
                }

                public void setProgressTaskName(String text)
                {
                    panel_.jTaskprogressLabel_.setText(text);
                }

                public void setProgress(int value)
                {
                    panel_.jTaskProgressbar_.setValue(value);
                }

                public void setMaxProgress(int max)
                {
                    // The value is zeroed before the maximum changes, so a new task starts with an
                    // empty bar.
                    panel_.jTaskProgressbar_.setValue(0);
                    panel_.jTaskProgressbar_.setMaximum(max);
                }

                public void setProgressTaskInfo(String text)
                {
                    panel_.jTaskinfoLabel_.setText(text);
                }

                public void setOverallProgress(int percent)
                {
                    panel_.jOverallProgressbar_.setValue(percent);
                }

                // Adds to the current value, for example 40 plus 15 gives 55.
                public void incrementOverallProgress(int percent)
                {
                    panel_.jOverallProgressbar_.setValue(percent +
                        panel_.jOverallProgressbar_.getValue());
                }

                public void setDebugText(String text)
                {
                    panel_.jDebugTextArea_.setText(text);                
                }
                
                // Consumes the pending request by reading and clearing the panel flag and
                // re-enabling the cancel button, so one click is reported once. A true result also
                // latches installCancelled_.
                public boolean isCancelling() 
                {
                    boolean panelIsCancelling = panel_.isCancelPending_;
                    panel_.isCancelPending_ = false; // Reset
                    panel_.jCancelButton_.setEnabled(true); // Reset
                    
                    if (!installCancelled_ && panelIsCancelling)
                    {
                        installCancelled_ = true;                    
                    }
                    
                    return(panelIsCancelling);
                }

                public void doSleep(long milliseconds)
                {
                    try
                    {
                        Thread.sleep(milliseconds);
                    }
                    catch (InterruptedException e)
                    {
                       // Nothing here
                    }
                 }

            };

            // getVariable can return null without throwing, and in that case no device is touched
            // but the thread still finishes and advances.
            if (null != clientSourcePath && null != ipAddress)
            {                                                                        
                // Splits on commas and trims each token, so " A , B" yields "A" and "B". An empty
                // string yields no devices.
                StringTokenizer st = new StringTokenizer(ipAddress, ",");
                ipAddresses_ = new String[st.countTokens()];
                int i = 0;
                while (st.hasMoreTokens())
                {
                    ipAddresses_[i++] = st.nextToken().trim();
                }

                for (int ip = 0; ip < ipAddresses_.length; ip++)                  
                {   
                    // After a cancel, the remaining iterations do nothing.
                    if (!installCancelled_)
                    {         
                        DeviceUninstallApp deviceUninstallApp = new DeviceUninstallApp(ipAddresses_[ip],
                                clientSourcePath, uiDisplayMethods);                        
                        panel_.jDeviceLabel_.setText("Uninstalling device: " + ipAddresses_[ip]);                        
                        try
                        {
                            // Catching Throwable means one device's failure does not stop the
                            // others. Each later error overwrites the previous description.
                            deviceUninstallApp.doUninstall();
                        }
                        catch (Throwable ex)
                        {
                            // Report the error and carry on with the next device
                            customCodePanelProxy_.setVariable(varErrorDescription, "Unknown error: " + ex.toString());
                            customCodePanelProxy_.setVariable(varInstallSuccess, strERROR);
                            panel_.jDebugTextArea_.setText("Unknown error: " + ex.toString());
                            panel_.jTaskinfoLabel_.setText("Unknown error: " + ex.toString());
                        }
                    }
                }
                
                // After a cancel, the final status is ERROR with this description, replacing the
                // CANCELLED value that setCancelled may have stored.
                if (installCancelled_) 
                {
                   customCodePanelProxy_.setVariable(varErrorDescription, "Uninstall canceled.");
                   customCodePanelProxy_.setVariable(varInstallSuccess, strERROR);
                }
                
                installCancelled_ = false; // Reset for next time

                // Runs last, so queued failures replace any earlier description. Two failures give
                // "r1\ns1\n\nr2\ns2\n\n".
                if (failedMessages_.size() > 0)
                {
                    String reason = "";
                    for (int m = 0; m < failedMessages_.size(); m++)
                    {
                        reason += failedMessages_.get(m) + "\n\n";
                    }

                    customCodePanelProxy_.setVariable(varErrorDescription, reason);
                    customCodePanelProxy_.setVariable(varInstallSuccess, strERROR);
                }
            }

            // The flag is set before goNext, so okToContinue permits the advance that follows.
            isFinished_ = true;
            gui.goNext();
        }
    }
}

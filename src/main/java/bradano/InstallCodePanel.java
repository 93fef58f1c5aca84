/*
 * Runs a device installation inside an installer panel and shows its progress. setupUI builds the
 * shared InstallProgressPanel once and keeps the proxy in static fields. panelIsDisplayed starts
 * an InstallThread, which reads settings from installer variables and installs each configured
 * device in turn. The thread passes progress, failure and cancellation to the panel and to
 * installer variables through a UiDisplayMethods adapter. When it ends it sets isFinished_ and
 * advances the wizard, and okToContinue allows Next only from then on.
 */
package bradano;

import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.Container;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Custom code panel that shows the installation progress and runs the
 * device installation for every configured device in a background thread.
 */
public class InstallCodePanel extends CustomCodePanel
{
	/**
	 * Has been this code panel inited?
	 */
	private boolean isInited_ = false;

	/**
	 * Set only by the install thread once its run ends; it gates okToContinue and decides what
	 * panelIsDisplayed shows.
	 */
	private boolean isFinished_ = false;

	private InstallThread updateThread_ = null;
	/**
	 * instance of the panel to use in the code
	 */
	public static InstallProgressPanel panel_ = null;
	/**
	 * the code panel proxy interface can be used to share objects
	 * between the code panel and the custom actions.
	 */
	public static CustomCodePanelProxy customCodePanelProxy_ = null;
	/**
	 * Comma-separated IP list split into trimmed entries; entry i is paired with boardIDs_[i].
	 */
	private String[] ipAddresses_ = null;
	private String[] boardIDs_ = null;
	/**
	 * Latched by isCancelling when a Cancel click is seen, so the devices still left in the loop
	 * are skipped; reset after the loop.
	 */
	private boolean installCancelled_ = false;
	/**
	 * Collects "reason\ndeviceState" from every setFailure call across all devices, so the
	 * combined report can be written at the end.
	 */
	private Vector failedMessages_ = new Vector();

	public InstallCodePanel()
	{
		super();
	}

	private class InstallThread extends Thread
	{
		@Override
		public void run()
		{
			// Variables expected from the installer environment
			String userTempDirKey = "USER_TEMP_DIR";
			String deviceIpAddressKey = "DEVICE_IP_ADDRESS";
			String deviceBoardIdsKey = "DEVICE_BOARD_IDS";
			String installSuccessKey = "PPT_INSTALL_SUCCESS";
			String deviceStateKey = "PPT_DEVICE_STATE";
			String errorDescriptionKey = "PPT_ERROR_DESCRIPTION";
			String errorValue = "ERROR";
			String cancelledValue = "CANCELLED";
			// The Previous button is disabled before any work starts.
			GUIAccess gui = (GUIAccess)customCodePanelProxy_.getService(GUIAccess.class);
			gui.setPreviousButtonEnabled(false);
			// the presence of this file enables the debug output
			try
			{
				// Only checks that the file exists in the working directory; any exception, such
				// as file not found, leaves the debug field disabled and so invisible.
				new FileReader("DEBUG_showDebugInfo").close();
				panel_.jDebugTextArea_.setEnabled(true);
			}
			catch (Exception e)
			{}
			String clientSourcePath = null;
			String ipAddresses = null;
			String boardIDs = null;
			String additionalFiles = null;
			String softwareVersion = null;
			Boolean rebootAtFinish = null;
			try
			{
				clientSourcePath = (String)customCodePanelProxy_.getVariable(userTempDirKey);
			}
			catch (Exception ex)
			{
				customCodePanelProxy_.setVariable(errorDescriptionKey,
												  "Environment error: " + userTempDirKey + " not available.");
				customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
				panel_.jDebugTextArea_.setText("getVariable(" + userTempDirKey +
											   ") failed: " +
											   ex.toString() + "\nValue: " + clientSourcePath);
				panel_.jDebugTextArea_.setEnabled(true);
				try
				{
					// Pauses six seconds so the message stays on screen before the run goes on.
					Thread.sleep(6000);
				}
				catch (InterruptedException e)
				{
				}
				// An empty string is non-null, so the device loop can still run with this path.
				clientSourcePath = "";
			}
			try
			{
				// Resolves installer variable references inside the path value.
				clientSourcePath = customCodePanelProxy_.substitute(clientSourcePath);
			}
			catch (Exception ex)
			{
				customCodePanelProxy_.setVariable(errorDescriptionKey,
												  "Environment error: $USER_MAGIC_FOLDER_8$" +
												  " not available.");
				customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
				panel_.jDebugTextArea_.setText("substitute(" + "$USER_MAGIC_FOLDER_8$" +
											   ") failed: " +
											   ex.toString() + "\nValue: " + clientSourcePath);
				panel_.jDebugTextArea_.setEnabled(true);
				try
				{
					Thread.sleep(6000);
				}
				catch (InterruptedException e)
				{}
				clientSourcePath = "";
			}
			panel_.jDebugTextArea_.setText("clientSourcePath: " + clientSourcePath);
			// when not available, no install is done
			try
			{
				// A failure leaves this null, which makes the device loop below be skipped.
				ipAddresses = (String)customCodePanelProxy_.getVariable(deviceIpAddressKey);
			}
			catch (Exception ex)
			{
				customCodePanelProxy_.setVariable(errorDescriptionKey,
												  "Environment error: " + deviceIpAddressKey +
												  " not available.");
				customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
				panel_.jDebugTextArea_.setText("getVariable(" + deviceIpAddressKey +
											   ") failed: " +
											   ex.toString() + "\nValue: " + ipAddresses);
				panel_.jDebugTextArea_.setEnabled(true);
				ipAddresses = null;
			}
			// when not available, no install is done
			try
			{
				boardIDs = (String)customCodePanelProxy_.getVariable(deviceBoardIdsKey);
			}
			catch (Exception ex)
			{
				customCodePanelProxy_.setVariable(errorDescriptionKey,
												  "Environment error: " + deviceBoardIdsKey +
												  " not available.");
				customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
				panel_.jDebugTextArea_.setText("getVariable(" + deviceBoardIdsKey +
											   ") failed: " +
											   ex.toString() + "\nValue: " + boardIDs);
				panel_.jDebugTextArea_.setEnabled(true);
				boardIDs = null;
			}
			try
			{
				// The next three settings are optional; a failed lookup or a wrong type
				// (ClassCastException) falls back to a default without recording an error.
				additionalFiles = (String)customCodePanelProxy_.getVariable(
					"additionalFilesToProcess");
			}
			catch (Exception ex)
			{
				additionalFiles = "";
			}
			try
			{
				softwareVersion = (String)customCodePanelProxy_.getVariable("softwareVersion");
			}
			catch (Exception ex)
			{
				softwareVersion = "";
			}
			try
			{
				rebootAtFinish = (Boolean)customCodePanelProxy_.getVariable("rebootAtFinish");
			}
            catch (Exception ex)
            {
				rebootAtFinish = new Boolean(false);
            }
			//
			//  Setup some display functions to be provided to the DeviceInstallApp object
			//  through a helper object, so this class and DeviceInstallApp don't need to be
			//  aware of each other.
			//
			UiDisplayMethods uiDisplayMethods = new UiDisplayMethods() {
				@Override
				public void setCancelled(String reason, String deviceStatus)
				{
					customCodePanelProxy_.setVariable(errorDescriptionKey, reason);
					customCodePanelProxy_.setVariable(deviceStateKey, deviceStatus);
					customCodePanelProxy_.setVariable(installSuccessKey, cancelledValue);
				}

				@Override
				public void setFailure(String reason, String deviceStatus)
				{
					// The single description set here is later replaced by the combined list of
					// all failures.
					failedMessages_.add(reason + "\n" + deviceStatus);
					customCodePanelProxy_.setVariable(errorDescriptionKey, reason);
					customCodePanelProxy_.setVariable(deviceStateKey, deviceStatus);
					customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
				}

				@Override
				public void setProgressTaskName(String s)
				{
					panel_.jTaskprogressLabel_.setText(s);
				}

				@Override
				public void setProgress(int value)
				{
					panel_.jTaskProgressbar_.setValue(value);
				}

				@Override
				public void setMaxProgress(int max)
				{
					// The bar is reset to 0 before the new maximum is set, so each task starts
					// empty.
					panel_.jTaskProgressbar_.setValue(0);
					panel_.jTaskProgressbar_.setMaximum(max);
				}

				@Override
				public void setProgressTaskInfo(String s)
				{
					panel_.jTaskinfoLabel_.setText(s);
				}

				@Override
				public void setOverallProgress(int percent)
				{
					panel_.jOverallProgressbar_.setValue(percent);
				}

				@Override
				public void incrementOverallProgress(int percent)
				{
					// Adds to the current value, so with 40 shown, incrementOverallProgress(25)
					// gives 65.
					panel_.jOverallProgressbar_.setValue(percent +
						panel_.jOverallProgressbar_.
						getValue());
				}

				@Override
				public void setDebugText(String s)
				{
					panel_.jDebugTextArea_.setText(s);
				}

			   @Override
				 public void enableDebugText(boolean enable)
			   {
					panel_.jDebugTextArea_.setEnabled(enable);
				}

			   @Override
				 public boolean isDebugTextEnabled()
			   {
					return panel_.jDebugTextArea_.isEnabled();
				}

				@Override
				public boolean isCancelling()
				{
					// Reads and clears the pending flag and re-enables Cancel, so each click is
					// reported to only one call; a true result also latches installCancelled_.
					boolean panelIsCancelling = panel_.isCancelPending_;
					panel_.isCancelPending_ = false;
					panel_.jCancelButton_.setEnabled(true);
					if (installCancelled_ == false && panelIsCancelling)
					{
						installCancelled_ = true;
					}
					return panelIsCancelling;
				}

			   @Override
				 public void doSleep(long milliseconds)
			   {
					try
					{
						Thread.sleep(milliseconds);
					}
					catch (InterruptedException ex)
					{
					}
				}

				@Override
				public Container getContainer()
				{
					return panel_;
				}
			};
			// Devices are installed only if all three values exist and the board ID list is
			// non-empty; otherwise the thread goes straight to finishing.
			if (null != clientSourcePath && null != ipAddresses && null != boardIDs &&
				boardIDs.length() > 0)
			{
				// Example: "A, B" gives two tokens, trimmed to "A" and "B".
				StringTokenizer st = new StringTokenizer(ipAddresses, ",");
				ipAddresses_ = new String[st.countTokens()];
				for (int i = 0; st.hasMoreTokens(); ipAddresses_[i++] = st.nextToken().trim())
				{}
				st = new StringTokenizer(boardIDs, ",");
				boardIDs_ = new String[st.countTokens()];
				for (int i = 0; st.hasMoreTokens(); boardIDs_[i++] = st.nextToken().trim())
				{}
				// Once cancelled, the loop keeps counting but installs nothing more.
				for (int ip = 0; ip < ipAddresses_.length; ip++)
				{
					if (!installCancelled_)
					{
						// this class provides the multi-component installation task
						DeviceInstallApp deviceInstallApp = new DeviceInstallApp(ipAddresses_[ip],
							boardIDs_[ip], clientSourcePath,
							uiDisplayMethods);

						// set up some display info
						panel_.jDeviceLabel_.setText("Installing device: " + ipAddresses_[ip]);
						deviceInstallApp.setAdditionalFilesToProcess(additionalFiles);
						if (null != softwareVersion)
						{
							deviceInstallApp.setSoftwareVersionString(softwareVersion);
						}
						if (null != rebootAtFinish && rebootAtFinish.booleanValue() == true)
						{
							deviceInstallApp.rebootAtFinish();
						}
						try
						{
							deviceInstallApp.doInstall();
						}
						catch (Throwable ex)
						{
							customCodePanelProxy_.setVariable(errorDescriptionKey,
								"Unknown error: " + ex.toString());
							customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
							panel_.jDebugTextArea_.setText("Unknown error: " + ex.toString());
							panel_.jTaskinfoLabel_.setText("Unknown error: " + ex.toString());
						}
					}
				}
				installCancelled_ = false;
				// report all collected failures together
				if (failedMessages_.size() > 0)
				{
					// Example: failures "r1\ns1" and "r2\ns2" give "r1\ns1\n\nr2\ns2\n\n".
					String reason = "";
					for (int m = 0; m < failedMessages_.size(); m++)
					{
						reason += failedMessages_.get(m) + "\n\n";
					}
					customCodePanelProxy_.setVariable(errorDescriptionKey, reason);
					customCodePanelProxy_.setVariable(installSuccessKey, errorValue);
				}
			}
			// Set before goNext so that okToContinue already returns true when the wizard asks.
			isFinished_ = true;
			gui.goNext();
		}


	} // End of class InstallThread


	/**
	 * instantiate and intialize panel
	 * @param customCodePanelProxy CustomCodePanelProxy
	 * @return boolean
	 */
	@Override
	public boolean setupUI(CustomCodePanelProxy customCodePanelProxy)
	{
		// The guard creates and adds the panel only once; the proxy stored here is the one the
		// install thread reads.
		if (isInited_) return true;
		isInited_ = true;
		customCodePanelProxy_ = customCodePanelProxy;
		panel_ = new InstallProgressPanel(customCodePanelProxy_, false);
		add(panel_);
		return true;
	}

	/**
	 * Called when the panel is displayed.
	 */
	@Override
	public void panelIsDisplayed()
	{
		// Before the run has finished, a new InstallThread is started; after it, the progress
		// widgets are hidden and only a completion message is left.
		if (!isFinished_)
		{
			if (null != updateThread_)
			{
				updateThread_ = null;
			}
			updateThread_ = new InstallThread();
			updateThread_.start();
		}
		else if (isFinished_)
		{
			panel_.jOverallProgressbar_.setVisible(false);
			panel_.jDeviceLabel_.setVisible(false);
			panel_.jTaskProgressbar_.setVisible(false);
			panel_.jTaskinfoLabel_.setVisible(false);
			panel_.jCancelButton_.setVisible(false);
			panel_.jTaskprogressLabel_.setText("Installation has already been completed.");
		}
	}

	/**
	 * @see com.zerog.ia.api.pub.CustomCodePanel#okToContinue()
	 */
	@Override
	public boolean okToContinue()
	{
		// Next is allowed only after the install thread has set isFinished_.
		return isFinished_;
	}

	/**
	 * @return The title to displayed in the panel area
	 * @see com.zerog.ia.api.pub.CustomCodePanel#getTitle()
	 */
	@Override
	public String getTitle()
	{
		return "Installing..."; //$NON-NLS-1$
	}

}

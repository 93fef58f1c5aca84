/*
 * Swing panel that stacks a device label, an overall bar, a task label and bar, a task info label,
 * a Cancel button and a debug field in one column. Its widgets are public so that the install code
 * and its callbacks set them directly. The Cancel button only raises isCancelPending_, which the
 * install side polls and clears.
 */
package bradano;

import com.zerog.ia.api.pub.CustomCodePanelProxy;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Panel showing the device, overall and task progress of an installation.
 */
public class InstallProgressPanel
			 extends JPanel
{
	private GridBagLayout gridBagLayout1 = new GridBagLayout();
	public JTextField jDebugTextArea_ = new JTextField();
	public JLabel jDeviceLabel_ = new JLabel();
	public JProgressBar jOverallProgressbar_ = new JProgressBar();
	public JLabel jTaskprogressLabel_ = new JLabel();
	public JProgressBar jTaskProgressbar_ = new JProgressBar();
	public JLabel jTaskinfoLabel_ = new JLabel();
	public JButton jCancelButton_ = new JButton();
	private TitledBorder titledBorder_;
	/**
	 * Written by the Cancel handler on the event thread and read and reset by the install side.
	 */
	public boolean isCancelPending_ = false;

	/**
	 * This method is the constructor for InstallProgressPanel.
	 * @param customCodePanelProxy CustomCodePanelProxy
	 */
	public InstallProgressPanel(CustomCodePanelProxy customCodePanelProxy,
								boolean isUninstall)
	{
		// Any exception during building is printed and the constructor still returns, possibly
		// with a partly built panel.
		try
		{
			jbInit();
			myInit(customCodePanelProxy, isUninstall);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * This method is used to initialize the graphic components.
	 * @throws Exception
	 */
	void jbInit()
				 throws Exception
	{
		this.setLayout(gridBagLayout1);
		// The title given here is replaced in myInit.
		titledBorder_ =
				new TitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
				new Color(239, 231, 218),
				new Color(239, 231, 218),
				Color.darkGray,
				new Color(239, 231, 218)),
				"Installation Progress");
		titledBorder_.setTitleFont(new Font("Dialog", Font.PLAIN, 12));
		jTaskprogressLabel_.setFont(new Font("Dialog", Font.PLAIN, 12));
		jTaskprogressLabel_.setText("jTaskprogressLabel");
		jTaskinfoLabel_.setFont(new Font("Dialog", Font.PLAIN, 12));
		jTaskinfoLabel_.setText("jTaskinfoLabel");
		jCancelButton_.setPreferredSize(new Dimension(73, 27));
		jCancelButton_.setMnemonic('0');
		jCancelButton_.setText("Cancel");
		// The button disables itself so it cannot be clicked again until the install side consumes
		// the flag and re-enables it.
		jCancelButton_.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				isCancelPending_ = true;
				jCancelButton_.setEnabled(false);
				// Appends to the current task name, so for example "Copying" becomes "Copying
				// CANCEL PENDING".
				jTaskprogressLabel_.setText(jTaskprogressLabel_.getText() +
											" CANCEL PENDING");
			}
		});
		jDebugTextArea_.setBackground(Color.white);
		jDebugTextArea_.setForeground(Color.red);
		// White disabled text on a white background hides the debug field while it is disabled;
		// enabling it shows its text in bold red.
		jDebugTextArea_.setDisabledTextColor(Color.white);
		jDebugTextArea_.setEnabled(false);
		jDebugTextArea_.setFont(new Font("Dialog", Font.BOLD, 14));
		jDebugTextArea_.setToolTipText("");
		jDebugTextArea_.setEditable(false);
		jDebugTextArea_.setBorder(null);
		jDebugTextArea_.setHorizontalAlignment(SwingConstants.CENTER);
		jDebugTextArea_.setMinimumSize(new Dimension(70, 107));
		jDebugTextArea_.setPreferredSize(new Dimension(70, 54));
		jDeviceLabel_.setLabelFor(jOverallProgressbar_);
		jDeviceLabel_.setText("   ");
		jDeviceLabel_.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.setBackground(Color.white);
		this.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.setBorder(titledBorder_);
		jTaskProgressbar_.setBackground(Color.white);
		jOverallProgressbar_.setBackground(Color.white);
		// With a maximum of 100, values set on this bar act as percentages.
		jOverallProgressbar_.setMaximum(100);
		// Each widget takes its own row (0 to 6) of a single column, and rows 0 to 5 get no extra
		// height because their weighty is 0.
		this.add(jDeviceLabel_, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(10, 20, 25, 0), 0, 0));
		this.add(jOverallProgressbar_, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 0, 20), 0, 0));
		this.add(jTaskprogressLabel_, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(3, 20, 25, 0), 0,
				0));
		this.add(jTaskProgressbar_, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 20, 0, 20), 0, 0));
		this.add(jTaskinfoLabel_, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(3, 20, 15, 0), 0, 0));
		this.add(jCancelButton_, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST,
				GridBagConstraints.NONE,
				new Insets(0, 0, 10, 20), 0, 0));
		// Grid row 5 holds the Cancel button; the debug field takes all extra vertical space.
		this.add(jDebugTextArea_, new GridBagConstraints(0, 6, 1, 1, 0.0, 1.0,
				GridBagConstraints.SOUTHWEST,
				GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0,
				0));
	}

	/**
	 * Initializes the panel border title.
	 * @param customCodePanelProxy CustomCodePanelProxy
	 */
	void myInit(CustomCodePanelProxy customCodePanelProxy,
				boolean isUninstall)
	{
		// The install title comes from the installer value STR_InstallationProgress and falls back
		// to a default if the lookup throws or gives null or an empty string.
		if (!isUninstall)
		{
			String strInstallationProgress = null;
			try
			{
				strInstallationProgress = customCodePanelProxy.getValue(
					"STR_InstallationProgress");
			}
			catch (Exception e)
			{}
			if (null == strInstallationProgress || "".equals(strInstallationProgress))
			{
				strInstallationProgress = "Installation Progress";
			}
			titledBorder_.setTitle(strInstallationProgress);
		}
		else
		{
			// The uninstall title is fixed and is not looked up.
			titledBorder_.setTitle("Uninstall Progress");
		}
	}

} // End of class InstallProgressPanel

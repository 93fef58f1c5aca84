// Stand-in for the installer host's API (not served): the custom code panel that the host shows.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

public class CustomCodePanel extends JPanel {

    public boolean setupUI(CustomCodePanelProxy customCodePanelProxy) {
        return true;
    }

    public void panelIsDisplayed() {
    }

    public boolean okToContinue() {
        return true;
    }

    public String getTitle() {
        return "";
    }
}

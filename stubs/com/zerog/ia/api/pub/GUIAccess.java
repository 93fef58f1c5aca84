// Stand-in for the installer host's API (not served): the host window's controls.
package com.zerog.ia.api.pub;

import java.awt.Frame;

public interface GUIAccess {

    Frame getFrame();

    void setNextButtonEnabled(boolean flag);

    void setPreviousButtonEnabled(boolean flag);

    void setExitButtonEnabled(boolean flag);

    void goPrevious();

    void goNext();
}

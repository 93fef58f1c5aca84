// Stand-in for the installer host's API (not served): the host's run control.
package com.zerog.ia.api.pub;

public interface InstallerControl {

    void abortInstallation(int exitCode);
}

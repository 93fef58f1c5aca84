package bradano;

/*
 * Description:  main entry point for the "fake" uninstall utility
 */

public class DeviceUninstallApp {

    /**
     * Arguments are ignored and no state is kept.
     */
    public DeviceUninstallApp(String ipaddr, String path, UiDisplayMethods thisUI) {
    }

    // doUninstall does nothing; no uninstallation is performed
    public void doUninstall()  {
    	
    }
} // class DeviceUninstallApp

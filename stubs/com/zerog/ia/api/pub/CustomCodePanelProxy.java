// Stand-in for the installer host's API (not served): the panel's link to the host, which
// hands variables and texts on to the host's accesses.
package com.zerog.ia.api.pub;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public abstract class CustomCodePanelProxy {

    private final VariableAccess variableAccess_;
    private final I18NAccess i18nAccess_;

    public CustomCodePanelProxy(ResourceAccess resourceAccess, VariableAccess variableAccess,
            I18NAccess i18nAccess, InstallerControl installerControl) {
        variableAccess_ = variableAccess;
        i18nAccess_ = i18nAccess;
    }

    public Object getVariable(String name) {
        return variableAccess_.getVariable(name);
    }

    public Object setVariable(String name, Object value) {
        return variableAccess_.setVariable(name, value);
    }

    public String substitute(String str) {
        return variableAccess_.substitute(str);
    }

    public String getValue(String key) {
        return i18nAccess_.getValue(key);
    }

    public abstract Object getService(Class service);

    public abstract URL getResource(String name);

    public abstract File saveURLContentToFile(URL url) throws IOException;

    public abstract File getTempDirectory() throws IOException;

    public abstract void abortInstallation(int exitCode);
}

// Stand-in for the installer host's API (not served): the host's installer variables.
package com.zerog.ia.api.pub;

public interface VariableAccess {

    Object getVariable(String name);

    String substitute(String str);

    Object setVariable(String name, Object value);
}

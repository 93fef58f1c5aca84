// Stand-in for the installer host's API (not served): the host's translated texts.
package com.zerog.ia.api.pub;

import java.util.Locale;

public interface I18NAccess {

    String getValue(String key, Locale locale);

    String getValue(String key);
}

// Stand-in for the host platform: internationalisation settings of users.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    /** The user's display formats; every user has the default formats here. */
    public static FormatObject getUserFormat(Long userId) {
        return new FormatObject();
    }
}

// Stand-in for the host platform: user parameters; the list options a user saved for a bill's list.
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

public class ParameterHelper {

    /** The user's saved list options over the designed ones; no user options are kept here, so none. */
    public static Map<String, Object> getListOptions(long userId, String billFormId, Object designedOptions, String listFormId) {
        return new HashMap<>();
    }
}

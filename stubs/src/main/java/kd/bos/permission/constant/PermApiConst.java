// Stand-in for the host platform: constants of the permission API.
package kd.bos.permission.constant;

public class PermApiConst {
    /** The entry of the three-role strategy that marks an item as the security officer's. */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}

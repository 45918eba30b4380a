// Stand-in for the host platform: the base of conversion plug-ins from the public reimbursement bill; a subclass gives
// the reason shown for source rows its push check filters out.
package kd.bos.ext.fi.er.botp.plugin;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

public abstract class AbstractPubReimburseConvertPlugin extends AbstractConvertPlugIn {
    /** The reason shown for a filtered source row; none by default. */
    protected String getFilterDesc() {
        return null;
    }
}

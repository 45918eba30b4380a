// Stand-in for the host platform: the base of a mobile base-data form plug-in.
package kd.bos.base;

import kd.bos.bill.AbstractMobBillPlugIn;

public abstract class AbstractMobBasePlugIn extends AbstractMobBillPlugIn {
}

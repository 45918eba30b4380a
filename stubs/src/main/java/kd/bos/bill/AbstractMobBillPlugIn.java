// Stand-in for the host platform: the base of a mobile bill form plug-in.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}

/*
 * Declares a subclass that adds nothing to MTtripPullCommonInvoke and inherits all its behaviour.
 */
package kd.fi.er.business.trip.v2.server.mttrip.checking;

import kd.fi.er.business.trip.v2.server.mttrip.MTtripPullCommonInvoke;

public class MTtripSyncCheckBillInvoke extends MTtripPullCommonInvoke {


}

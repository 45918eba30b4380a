/*
 * Pushes department data for Supplier.TONGCHENG; both overrides only delegate, so the signing
 * comes from DTGCommonInvoke.
 */
package kd.fi.er.business.trip.v2.server.dtgtrip;

/**
 * 同程部门
  *
 */
public class DTGTripSyncOrgInvoke extends DTGCommonInvoke {

    @Override
    public Object querycriteria () {
        return super.querycriteria();
    }

    @Override
    public Object batpush (Object data) {
        return super.batpush(data);
    }

}

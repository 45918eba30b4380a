// Stand-in for the host platform: the e-archive's ticket (invoice) kinds; the value is the code sent to the e-archive.
package kd.bos.ext.fi.aef;

public enum TicketType {
    ATR_RECEIVER,
    RAI_RECEIVER,
    NTREV_GPM_RECEIVER,
    EFI,
    INV_TLF_RECEIVER,
    INV_ORD_RECEIVER,
    INV_SPCL_RECEIVER;

    public String getValue() {
        return name();
    }
}

// Stand-in for the host platform: the image (scan) information of a bill sent to the image system.
package kd.bos.image.pojo;

public class ImageInfo {
    private String billId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    private String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    private String creator;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    private String billtype;

    public String getBilltype() {
        return billtype;
    }

    public void setBilltype(String billtype) {
        this.billtype = billtype;
    }

    private int electricAutoCommit;

    public int getElectricAutoCommit() {
        return electricAutoCommit;
    }

    public void setElectricAutoCommit(int electricAutoCommit) {
        this.electricAutoCommit = electricAutoCommit;
    }

    private String orgId;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    private String imageScan;

    public String getImageScan() {
        return imageScan;
    }

    public void setImageScan(String imageScan) {
        this.imageScan = imageScan;
    }

    private String imageNo;

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }
}

/*
 * Holds string constants for invoking and syncing trip request bills. These are parameter key
 * names, the sync status codes, and the operation codes that go with the operation-type key. The
 * class has no state or behavior and cannot be instantiated.
 */
package kd.fi.er.business.trip.util;

import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class TripReqbillInvokeUtil {
    /**
     * 差旅申请单元数据常量
     */
    public static final String  BILLTYPE = "billType";
    public static final String  BILLID = "billId";
    public static final String  APPROVETYPE    = "approveType";
    public static final String	CHECK_IS_VIP = "checkIsVip";//是否允许VIP提交
    public static final String	ALREADY_APPROVED	= "alreadyApproved";//是否冲销审批已审的单据

    /**
     * 同步接口入参
     */
    public static final String	SYNCSTATUS = "syncStatus";
    /**
     * Sync status codes are strings, so they are compared as text, not as numbers.
     */
    public static final String  PUSHSTATUS = "1";   //推送
    public static final String  CLOSESTATUS = "2";    //关闭
    public static final String  ENABLESTATUS = "3";     //启用
    public static final String  UNSUBMITSTATUS = "4";   //撤销提交

    public static final String	OPERATION_TYPE = "operationType";
    /**
     * Operation codes are the values carried under the OPERATION_TYPE key.
     */
    public static final String	SUBMIT_OPERATE = "submit";//提交
    public static final String	UNSUBMIT_OPERATE = "unsubmit";//撤销提交
    public static final String	INVALIDBTN_OPERATE = "invalidbtn";//作废
    public static final String	AUDIT_OPERATE	= "audit";   //审核
    public static final String	NOAPPROVAL_OPERATE= "noapproval";//免审
    public static final String	UNAUDIT_OPERATE	= "unaudit"; //反审核
    public static final String	CLOSEBILL_OPERATE	= "closebill";//关闭
    public static final String	TRIPCHANGE_OPERATE	= "tripchange";//变更
    public static final String	TRIPREVOKE_OPERATE	= "triprevoke";//撤销

    /**
     * 私有构造器
     */
    private TripReqbillInvokeUtil(){
    }

}

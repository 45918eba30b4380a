/*
 * Gathers string keys as compile-time constants: the er_standard entity name and its fields, the
 * fee-standard fields carried on a bill, and the hospitality-fee bill fields. The class has no
 * methods or state, so its only contract is the exact spelling of each value.
 */
package kd.fi.er.common.fee;

public class FeeStandConts {
	
	/**
	 * Every constant here is a static final String, so it is inlined into the classes that read
	 * it, and a changed value reaches them only after they are recompiled.
	 */
	public static final String ER_STANDARD="er_standard";
	// 费用标准主要数据域
	public final static String STARDARDTYPE="stardardtype";//1：报销标准，2：预算标准
	public final static String BIZITEM="bizitem";
	public final static String GROUP="group";//单据组
	public final static String EXPENSEITEM="expenseitem";//费用项目
	public final static String MULEXPENSEITEM = "mulexpenseitem";//关联费用项目
	public final static String REIMBURSELEVEL="reimburselevel";//等级
	public final static String CURRENCY="currency";//币种
	public final static String STANDARDAMOUNT="standardamount";//报销标准金额
	public final static String OTHERSTAND="otherstand";//其它标准
	public final static String OTHERSTANDAMOUNT="otherstandamount";//其它标准限额
	public final static String CTLPERIOD="ctlperiod";
	public final static String CTLNUMBER="ctlnumber";
	//暂存其他信息
	public final static String CREATEORG="createorg";
	public final static String CALCEXPR="calcexpr";
	
	//报销标准数据
	public final static String FEESTANDARDDESC="feestandarddesc";//标准描述
	public final static String FEESTANDARDAMT="feestandardamt";//标准金额
	public final static String CONTROLAMT="controlamt";//申请金额
	public final static String CURCONTROLAMT="curcontrolamt";//汇率为1的申请金额
	public final static String FEESTANDCURRENCY="feestandcurrency";//币别
	public final static String FEEEXCHANGERATE="feeexchangerate";//汇率
	public final static String FEEQUOTETYPE="feequotetype";//标价法
	public final static String TREATNUM="treatnum";
	public final static String ESCORTNUM="escortnum";//陪同人数
	public final static String DAYSNUM="daysnum";//天数
	public final static String GOODSNUM="goodsnum";//件数
	public final static String ISOVER="isover";//是否超标
	public final static String STDOVER="stdover";//超出标准金额
	public final static String FEESTANDID = "feestandid";
	public final static String TREATWAY="treatway";//实际招待方式
	public final static String OTHERFEEAMOUNT="otherfeeamount";//参与本币汇率换算的其他金额
	public final static String CUROTHERFEEAMOUNT="curotherfeeamount";//不参与本币汇率换算的其他金额
	public final static String OTHERSTANDARDDESC = "otherstandarddesc";
	public final static String SUMMARYCONTROL="summarycontrol";//是否汇总计算
	public final static String CANCELSUMMARYCONTROL="cancelsummarycontrol";//是否撤销汇总计算
	public final static String RELATEDSTANDARD="relatedstandard";//关联标准
	public final static String ACTUALREIMEXPENSE="actualreimexpense";//实际报销费用

	// 招待费专用
	public final static String TREATTYPE_BILL="treattype_bill";
	public final static String MEETTYPE_BILL="meettype_bill";
	public final static String MEETGRADE_BILL="meetgrade_bill";
	public final static String CITYAREA_BILL="cityarea_bill";
	public final static String REIMBURSELEVEL_BILL="reimburselevel_bill";
	public final static String TREATNUM_BILL="treatnum_bill";
	public final static String ESCORTNUM_BILL="escortnum_bill";
	public final static String DAYSNUM_BILL="daysnum_bill";
	public final static String WINEWAY = "wineway";
	public final static String WHITEML = "whiteml";
	public final static String REDML = "redml";
	/**
	 * This key and curothercontrolamt follow the controlamt and curcontrolamt pair above. Although
	 * they share one note, they are two distinct keys, one for each amount field.
	 */
	public final static String OTHERCONTROLAMT="othercontrolamt";//申请金额
	public final static String CUROTHERCONTROLAMT="curothercontrolamt";//申请金额

}

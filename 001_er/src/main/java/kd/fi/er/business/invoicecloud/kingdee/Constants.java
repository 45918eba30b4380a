/*
 * Collects the string keys shared by the invoice-cloud code: control and button keys (CTRL_), bill
 * field and entry keys (FIELD_), page-cache keys (CACHE_), the bizExtInfo keys and page
 * identifiers passed when the invoice-cloud page is opened, MQ message tags, and front-end action
 * names. The class has no state and no methods; each member is a public static final String that
 * other code compares its own keys against. The deprecated CACHE_TAX_REG_NUM and its named
 * replacement INVOICE_PAGE_TAX_REG_NUM both hold "taxRegNum", so moving a caller from one to the
 * other keeps the same key.
 */
package kd.fi.er.business.invoicecloud.kingdee;

/**
 * 发票云相关常量
 */
public class Constants {

    /**
     * 发票分录容器
     */
    public static final String CTRL_INVOICE_ENTRY_CONTAINER = "invoice_entry_container";
    /**
     * 导入全票
     */
    public static final String HEAD_IMPORT_INVOICE_NO_MERGE = "selectinvoicenomerge";


    /**
     * 导入全票（特殊政策服务费发票）
     */
    public static final String HEAD_IMPORT_INVOICE_SPECIAL = "selectinvoicenomerge1";

    /**
     * 查看发票
     */
    public static final String CTRL_VIEWINVOICE = "viewinvoice";
    /**
     * 查看发票(分录)
     */
    public static final String CTRL_INVOICE_LINK = "invoicelink";
    /**
     * 简易征收
     */
    public static final String CTRL_TAX_CLASSCODE_SIMPLENAME = "taxclasscodesimplename";

    /**
     * 生成的单据 查看按钮
     */
    public static final String CTRL_INVOICE_LINK_M = "invoicelink";
    /**
     * 扫一扫
     *
     */
    public static final String CTRL_HTML_KEY = "htmlap";

    /**
     * 添加发票
     */
    public static final String CTRL_BTN_ADD_INVOICE = "btn_add_invoice";
    /**
     * 单张导入
     */
    public static final String CTRL_IMPORT_INVOICE_ONE_BY_ONE = "importinvoiceonebyone";
    /**
     * 发票导入（新）
     */
    public static final String CTRL_EXPENSE_IMPORT_INVOICE = "expenseimportinvoice";
    /**
     * 拆分明细
     */
    public static final String CTRL_MERGEBYITEM = "mergebyitem";

    /**
     * This value, HEAD_IMPORT_INVOICE_NO_MERGE and HEAD_IMPORT_INVOICE_SPECIAL all begin with
     * CTRL_SELECTINVOICE's string "selectinvoice", and the special key is the no-merge key plus a
     * trailing 1. A check using startsWith or contains instead of equals would therefore match
     * several of these keys at once, so compare them exactly.
     */
    public static final String CTRL_HEAD_IMPORT_ALL_INVOICE = "selectinvoiceallinone";

    /**
     * Differs from CTRL_SUPPLEMENTINVOICE ("supplementinvoice") and from
     * CTRL_SAVESUPPLEMENTINVOICE ("saveinvoice") despite the similar names, so none of them can
     * stand in for another when a key is compared.
     */
    public static final String CTRL_SUPPLEINVOICE = "suppleinvoicelabel";
    /**
     * 移动端 单张发票按钮
     */
    public static final String CTRL_IMPORTINVOICEALLFORONE_MOB = "importinvoiceallforone";
    /**
     * 移动端 明细发票按钮
     */
    public static final String CTRL_MERGEBYITEM_MOB = "importinvoicemergebyitem";
    /**
     * 发票选择页面标识
     */
    public static final String CTRL_SELECTINVOICE = "selectinvoice";

    /**
     * The string "importinvoice" held by CTRL_IMPORTINVOICE_SSC occurs inside this value and
     * inside CTRL_EXPENSE_IMPORT_INVOICE, and it also begins the one-by-one and mobile import
     * keys, so only an exact match tells these controls apart.
     */
    public static final String CTRL_NEW_SELECTINVOICE = "newimportinvoice";

    public static final String CTRL_SUPPLEMENTINVOICE = "supplementinvoice";
    /**
     * 临时保存
     */
    public final static String CTRL_SAVESUPPLEMENTINVOICE = "saveinvoice";
    /**
     * 不拆分明细
     */
    public static final String CTRL_NOTCREATEITEM = "importnotcreateitem";
    /**
     * 发票导入
     */
    public static final String CTRL_IMPORTINVOICE_SSC = "importinvoice";
    /**
     * 无自动挂接发票
     */
    public static final String NO_AUTOMAP_INVOICE = "no_automap_invoice";

    /**
     * 发票分录序号
     */
    public static final String FIELD_SERIAL_NO_ENTRY = "serialno_entry";
    /**
     * 发票分录发票代码
     */
    public static final String FIELD_INVOICE_CODE_ENTRY = "invoicelink";
    /**
     * 发票分录发票号码
     */
    public static final String FIELD_INVOICE_NO_ENTRY = "invoiceno_entry";
    /**
     * 发票明细来源
     */
    public static final String FIELD_ITEM_FROM = "itemfrom";

    /**
     * Every value in this class is a compile-time constant, so the compiler copies it into each
     * class that reads it; after changing one, recompile all users or they keep the old string.
     */
    public static final String FIELD_INVOICE_TYPE_ITEM = "invoicetypeitem";
    /**
     * 发票序号(单单不拆明细)
     */
    public static final String FIELD_KEY_SERIAL_NO = "keyserialno";
    /**
     * 发票合并序号
     */
    public static final String FIELD_SERIAL_MERGE = "serialno_merge";
    /**
     * 发票序号
     */
    public static final String FIELD_SERIAL_NO = "serialno";
    /**
     * 发票总额
     */
    public static final String FIELD_TOTAL_AMOUNT = "totalamount";

    /**
     * 标记是否从发票云带入的数据
     */
    public static final String FIELD_FROM_INVOICE_CLOUD = "frominvoicecloud";

    /**
     * 发票分录(单据)
     */
    public static final String FIELD_ENTRY_INVOICE = "invoiceentry";

    /**
     * 发票合并分录(单据)
     */
    public static final String FIELD_ENTRY_INVOICE_MERGE = "invoicemerge";
    /**
     * 费用分录
     */
    public static final String FIELD_ENTRY_DAILY_EXPENSE = "expenseentryentity";
    /**
     * 旅费申请单分录
     */
    public static final String FIELD_ENTRY_TRIP_EXPENSE = "entryentity";
    /**
     * 行程分录标识
     */
    public static final String CONTRACT_ENTRY = "contractentry";

    /**
     * 组织临时缓存key
     */
    public static final String CACHE_ORG_ID = "orgid";
    /**
     * 发票云token缓存key
     */
    public static final String CACHE_INVOICE_TOKEN = "invoicetoken";
    /**
     * @deprecated 请用{@code Constants#INVOICE_PAGE_TAX_REG_NUM}
     */
    @Deprecated
    public static final String CACHE_TAX_REG_NUM = "taxRegNum";

    /**
     * 发票云开启缓存
     */
    public static final String CACHE_INVOICECLOUD_ENABLE = "invoiceCloudEnable";

    /**
     * 删除标识缓存
     */
    public static final String CACHE_INVOICECLOUD_DELETE = "fi.er.invoicecloud.delete";

    /**
     * 随机数缓存
     */
    public static final String CACHE_INVOICECLOUD_RANDOM = "fi.er.invoicecloud.random";

    // ############################
    // ####### 调用发票云 ########
    // ############################
    /**
     * bizExtInfo 发票云识别码key
     */
    public static final String INVOICE_PAGE_SERIAL_NO = "serialNo";

    /**
     * bizExtInfo 业务单据号key
     */
    public static final String INVOICE_PAGE_BILL_NUMBER = "billNumber";

    /**
     * bizExtInfo 是否在PC端使用编辑发票云key
     */
    public static final String INVOICE_PAGE_ON_PC = "onPC";

    /**
     * bizExtInfo 发票关联的组织的税号
     */
    public static final String INVOICE_PAGE_TAX_REG_NUM = "taxRegNum";

    /**
     * bizExtInfo 操作类型
     */
    public static final String INVOICE_PAGE_ACTION_TYPE = "actionType";

    /**
     * bizExtInfo 随机数
     */
    public static final String INVOICE_PAGE_RANDOM = "random";

    /**
     * bizExtInfo 原识别码，在编辑发票场景使用，key
     */
    public static final String INVOICE_PAGE_OLD_SERIAL_NO = "oldSerialNo";

    /**
     * bizExtInfo 组织，发票上传到发票云的组织
     */
    public static final String INVOICE_ORG_ID = "invoiceOrgId";

    /**
     * bizExtInfo 选择发票页面标识
     */
    public static final String INVOICE_PAGE_SELECT_INVOICE = "selectInvoice";

    /**
     * bizExtInfo 查看发票页面标识
     */
    public static final String INVOICE_PAGE_VIEW_INVOICE = "viewInvoice";

    /**
     * bizExtInfo 查看发票列表页面标识
     */
    public static final String INVOICE_PAGE_VIEW_INVOICE_LIST = "viewInvoiceList";

    /**
     * bizExtInfo 编辑发票页面标识
     */
    public static final String INVOICE_PAGE_EDIT_INVOICE = "editInvoice";

    /**
     * bizExtInfo 删除附件操作标识
     */
    public static final String INVOICE_PAGE_DELETE_ATTACH = "deleteattach";

    /**
     * 发票页面
     */
    public static final String ER_INVOICECLOUDPAGE_PC = "er_invoicecloudpage_pc";

    /**
     * 发票页面 移动端
     */
    public static final String ER_INVOICECLOUDPAGE_M = "er_invoicecloudpage_m";

    /**
     * 发票页面 打包测试使用
     */
    public static final String ER_INVOICECLOUDTEST_PC = "er_invoicecloudtest_pc";

    // ############################
    // ####### MQ消息 ########
    // ############################
    /**
     * rim_inv_collect_mobile MQ消息标签
     */
    public static final String RIM_INVOICECLOUD_COLLECT_M = "rim_inv_collect_mobile";

    /**
     * MQ消息, 单据删除，附件删除
     */
    public static final String RIM_FPZS_ATTACH_DELETE = "rim_fpzs_attach_delete";

    /**
     * 发票云，删除附件
     */
    public static final String RIM_H5_ATTACH_DELETE = "rim_h5_attach_delete";

    /**
     * 查看附件
     */
    public static final String RIM_H5_ATTACH_VIEW = "rim_h5_attach_view";

    // ############################
    // ######## 前端交互 ########
    // ############################
    /**
     * 打开发票云页面动作
     */
    public static final String ACTION_OPEN_FPZS = "openInvoiceCloudPage";

    /**
     * 返回发票云页面
     */
    public static final String ACTION_BACK_FROM_FPZS = "alreadyBackFromInvoiceCloud";

    /**
     * 从XH返回发票云页面
     */
    public static final String ACTION_BACK_FROM_XH_FPZS = "alreadyBackFromXHInvoiceCloud";

    /**
     * 点击key
     */
    public static final String ACTION_CLICK_KEY = "clickkey";

    /**
     * 发票云识别码点击事件
     */
    public static final String ACTION_INVOICE_CLICK_KEY = "invoice.ClickKey";

    /**
     * 删除
     */
    public static final String DELETE_ER_ATTACHMENT_OPERATE = "deleteerattachmentoperate";
}

/*
 * Holds the fields common to every travel order record (numbers, dates, amount, booker, company
 * and department, classification enums), and concrete order classes extend it. KDTripField
 * annotations mark fields as mandatory, skipped or order-update columns. Loading takes two steps
 * that share one OrderExistDataModel. addExistDataFilter first registers this order's keys into
 * it, grouped by the subclass's KDTripEntity name. generateData then hands that same model and
 * this object to the IDataHandleDao in orderHandle, so the filter call must come first. The nested
 * enums pair each classification with a stored key and a multilingual display name.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.common.enums.MultiLangEnumBridge;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 抽象订单模型
 *
 */
public abstract class AbstractOrderModel extends ExtPropModel implements Cloneable, IDataModel {

    // 公共字段 部分公共字段添加跳过不写的属性--
    protected String creator;

    @KDTripField(alias = "修改人")
    protected String modifier;

    @KDTripField(alias = "修改时间")
    protected Date modifyTime;

    protected Date createTime;

    /**
     * 订单编号
     */
    @KDTripField(mustInput = true, alias = "订单编号", orderUpdateCol = true)
    protected String orderNum;

    /**
     * 出差申请单号
     */
    @KDTripField(mustInput = true, orderUpdateCol = true, alias = "出差申请单号")
    protected String oaBillNum;

    /**
     * 父订单
     */
    protected String parentOrderNum;

    /**
     * 原订单号
     */
    @KDTripField(orderUpdateCol = true)
    protected String oriOrderNum;

    /**
     * 服务商
     */
    @KDTripField(mustInput = true, alias = "服务商")
    protected String server;

    protected String tripid;

    protected Date orderDate;

    /**
     * 费用产生日期
     */
    @KDTripField(mustInput = true, alias = "费用发生日期")
    protected Date happendDate;

    /**
     * 消费总金额
     */
    @KDTripField(mustInput = true, alias = "费用总额", orderUpdateCol = true)
    protected BigDecimal totalAmount;
    /**
     * 币别
     */
    @KDTripField(ignore = true)
    protected String currency;

    /**
     * 预定人
     */
    @KDTripField(ignore = true, mustInput = true, alias = "预订人")
    protected String sourceBookedId;

    /**
     * 公司
     */
    protected String expcommitcomnum;

    /**
     * 部门
     */
    protected String expcommitdepnum;

    //公司
    @KDTripField(ignore = true)
    protected DynamicObject expcommitcomnumDym;

    //部门
    @KDTripField(ignore = true)
    protected DynamicObject expcommitdepnumDym;

    /**
     * 结算类型
     */
    @KDTripField(ignore = true, mustInput = true, alias = "结算类型")
    protected ProductType productType;

    /**
     * 订单性质
     */
    @KDTripField(ignore = true, mustInput = true, alias = "订单性质")
    protected OrderNatrue orderNatrue;

    /**
     * 业务类型
     */
    @KDTripField(ignore = true, mustInput = true, alias = "业务类型")
    protected OperationType operationType;

    /**
     * 订单类型
     */
    @KDTripField(ignore = true, mustInput = true, alias = "订单类型 ")
    protected OrderType orderType;

    /**
     * Null until addExistDataFilter assigns it, and then shared with orderHandle in generateData.
     * When many orders register into one model, each of them points at the same instance.
     */
    @KDTripField(ignore = true)
    protected OrderExistDataModel existData;

    /**
     * Nothing in this class assigns it, so it must be set before generateData runs. Otherwise that
     * call fails with a NullPointerException.
     */
    @KDTripField(ignore = true)
    protected IDataHandleDao orderHandle;

    /**
     * 订单分类：国内、国外
     */
    @KDTripField(ignore = true)
    protected OrderSort orderSort;

    /**
     * 服务费支付方式
     */
    protected String serviceFeePaytype;

    /**
     * Starts as false, but as a Boolean wrapper it can be set to null through setChecking.
     * getChecking returns whatever is stored, so callers unboxing it must handle null.
     */
    @KDTripField(ignore = true)
    protected Boolean isChecking = false;

    /**
     * Starts as false and is only read or written through its accessors here. It is a wrapper, so
     * null can be stored as well.
     */
    @KDTripField(ignore = true)
    protected Boolean existOrder = false;


    protected BigDecimal personalFee;

    /**
     * 价格计费类型
     */
    protected Integer priceBillingType;

    /**
     * 唯一标识
     */
    @KDTripField(ignore = true)
    protected String uniqueId;

    /**
     * 标准成本中心
     */
    protected Long std_costcenter;

    /**
     * 公司
     */
    protected Long company;

    public Long getStd_costcenter() {
        return std_costcenter;
    }

    public void setStd_costcenter(Long std_costcenter) {
        this.std_costcenter = std_costcenter;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    /**
     * Each constant pairs a display-name bridge with the key that is stored. The key usually
     * matches the constant name, but Z stores "C", so lookups by key must not rely on name().
     */
    public enum OrderType {

        O(new MultiLangEnumBridge("原始单", "AbstractOrderModel_0", "fi-er-business"), "O"),
        T(new MultiLangEnumBridge("退票单", "AbstractOrderModel_1", "fi-er-business"), "T"),
        G(new MultiLangEnumBridge("改签单", "AbstractOrderModel_2", "fi-er-business"), "G"),
        Q(new MultiLangEnumBridge("取消单", "AbstractOrderModel_3", "fi-er-business"), "Q"),
        Z(new MultiLangEnumBridge("调整单", "AbstractOrderModel_4", "fi-er-business"), "C"),
        B(new MultiLangEnumBridge("退保单", "AbstractOrderModel_18", "fi-er-business"), "B");
        private String key;
        private MultiLangEnumBridge bridge = null;

        OrderType(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        /**
         * Returns the stored code, not the constant name: Z.getKey() gives "C" and O.getKey()
         * gives "O".
         */
        @SdkDeprecated
        public String getKey() {
            return key;
        }

        /**
         * Resolves the display text for the current language through the bridge on each call, so
         * the result can differ per user language.
         */
        public String getName() {
            return bridge.loadKDString();
        }
    }

    /**
     * Stores "1" for A and "2" for B; getKey returns these codes rather than the constant names.
     */
    public enum OrderNatrue {

        A(new MultiLangEnumBridge("因公", "AbstractOrderModel_5", "fi-er-business"), "1"),
        B(new MultiLangEnumBridge("因私", "AbstractOrderModel_6", "fi-er-business"), "2");
        private String key;

        private MultiLangEnumBridge bridge = null;

        OrderNatrue(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return bridge.loadKDString();
        }
    }

    /**
     * Keys run "1" to "3" in declaration order, so A is "1", B is "2" and C is "3".
     */
    public enum ProductType {

        A(new MultiLangEnumBridge("公司月结", "AbstractOrderModel_7", "fi-er-business"), "1"),
        B(new MultiLangEnumBridge("个人现付", "AbstractOrderModel_8", "fi-er-business"), "2"),
        C(new MultiLangEnumBridge("公司预存", "AbstractOrderModel_9", "fi-er-business"), "3");
        private String key;

        private MultiLangEnumBridge bridge = null;

        ProductType(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return bridge.loadKDString();
        }
    }

    /**
     * Keys "1" to "8" follow declaration order from A to H. getByKey is the reverse lookup and
     * must be kept in step when a constant is added.
     */
    public enum OperationType {

        A(new MultiLangEnumBridge(ResManager.loadKDString("国内酒店", "AbstractOrderModel_10", "fi-er-business"), "AbstractOrderModel_10", "fi-er-business"), "1"),
        B(new MultiLangEnumBridge(ResManager.loadKDString("国内机票", "AbstractOrderModel_11", "fi-er-business"), "AbstractOrderModel_11", "fi-er-business"), "2"),
        C(new MultiLangEnumBridge(ResManager.loadKDString("国内用车", "AbstractOrderModel_12", "fi-er-business"), "AbstractOrderModel_12", "fi-er-business"), "3"),
        D(new MultiLangEnumBridge(ResManager.loadKDString("国际机票", "AbstractOrderModel_13", "fi-er-business"), "AbstractOrderModel_13", "fi-er-business"), "4"),
        E(new MultiLangEnumBridge(ResManager.loadKDString("国际酒店", "AbstractOrderModel_14", "fi-er-business"), "AbstractOrderModel_14", "fi-er-business"), "5"),
        F(new MultiLangEnumBridge(ResManager.loadKDString("国内火车", "AbstractOrderModel_19", "fi-er-business"), "AbstractOrderModel_19", "fi-er-business"), "6"),
        G(new MultiLangEnumBridge(ResManager.loadKDString("服务费", "AbstractOrderModel_20", "fi-er-business"), "AbstractOrderModel_20", "fi-er-business"), "7"),
        H(new MultiLangEnumBridge("用餐", "AbstractOrderModel_22", "fi-er-business"), "8");
        private String key;

        private MultiLangEnumBridge bridge = null;

        OperationType(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        @SdkDeprecated
        public String getKey() {
            return key;
        }

        @SdkDeprecated
        public String getName() {
            return bridge.loadKDString();
        }


        /**
         * Maps a stored code back to its constant with a switch, the inverse of getKey: "3" gives
         * C and "8" gives H. Any other code, such as "9", throws KDBizException with the key
         * placed into the localized message. A null key throws NullPointerException, because
         * switching on a String dereferences it.
         */
        @SdkDeprecated
        public static OperationType getByKey(String key) {
            switch(key) {
                case "1":
                    return A;
                case "2":
                    return B;
                case "3":
                    return C;
                case "4":
                    return D;
                case "5":
                    return E;
                case "6":
                    return F;
                case "7":
                    return G;
                case "8":
                    return H;
                // Key "11" also maps to H, although H stores "8" as its own key.
                case "11":
                    return H;
                default:
                    throw new KDBizException(String.format(ResManager.loadKDString("不存在的订单类型Key: %1$s", "AbstractOrderModel_21", "fi-er-business"), key));
            }
        }
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @SdkDeprecated
    public String getOrderNum() {
        return orderNum;
    }

    @SdkDeprecated
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getOaBillNum() {
        return oaBillNum;
    }

    @SdkDeprecated
    public void setOaBillNum(String oaBillNum) {
        this.oaBillNum = oaBillNum;
    }

    public String getParentOrderNum() {
        return parentOrderNum;
    }

    @SdkDeprecated
    public void setParentOrderNum(String parentOrderNum) {
        this.parentOrderNum = parentOrderNum;
    }

    public String getOriOrderNum() {
        return oriOrderNum;
    }

    @SdkDeprecated
    public void setOriOrderNum(String oriOrderNum) {
        this.oriOrderNum = oriOrderNum;
    }

    @SdkDeprecated
    public String getServer() {
        return server;
    }

    @SdkDeprecated
    public void setServer(String server) {
        this.server = server;
    }

    public Boolean getExistOrder() {
        return existOrder;
    }

    public void setExistOrder(Boolean existOrder) {
        this.existOrder = existOrder;
    }

    @SdkDeprecated
    public Date getOrderDate() {
        return orderDate;
    }

    @SdkDeprecated
    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public Date getHappendDate() {
        return happendDate;
    }

    @SdkDeprecated
    public void setHappendDate(Date happendDate) {
        this.happendDate = happendDate;
    }

    @SdkDeprecated
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    @SdkDeprecated
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCurrency() {
        return currency;
    }

    @SdkDeprecated
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @SdkDeprecated
    public String getSourceBookedId() {
        return sourceBookedId;
    }

    @SdkDeprecated
    public void setSourceBookedId(String sourceBookedId) {
        this.sourceBookedId = sourceBookedId;
    }

    public String getExpcommitcomnum() {
        return expcommitcomnum;
    }

    @SdkDeprecated
    public void setExpcommitcomnum(String expcommitcomnum) {
        this.expcommitcomnum = expcommitcomnum;
    }

    public String getExpcommitdepnum() {
        return expcommitdepnum;
    }

    @SdkDeprecated
    public void setExpcommitdepnum(String expcommitdepnum) {
        this.expcommitdepnum = expcommitdepnum;
    }

    public ProductType getProductType() {
        return productType;
    }

    @SdkDeprecated
    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public OrderNatrue getOrderNatrue() {
        return orderNatrue;
    }

    @SdkDeprecated
    public void setOrderNatrue(OrderNatrue orderNatrue) {
        this.orderNatrue = orderNatrue;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    @SdkDeprecated
    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    public Boolean getChecking() {
        return isChecking;
    }

    @SdkDeprecated
    public void setChecking(Boolean checking) {
        isChecking = checking;
    }

    public String getTripid() {
        return this.tripid;
    }

    public void setTripid(String tripid) {
        this.tripid = tripid;
    }

    @SdkDeprecated
    public OrderType getOrderType() {
        return orderType;
    }

    @SdkDeprecated
    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    @SdkDeprecated
    public OrderSort getOrderSort() { return orderSort; }

    @SdkDeprecated
    public void setOrderSort(OrderSort orderSort) { this.orderSort = orderSort; }


    public String getServiceFeePaytype() {
        return serviceFeePaytype;
    }

    public void setServiceFeePaytype(String serviceFeePaytype) {
        this.serviceFeePaytype = serviceFeePaytype;
    }

    public BigDecimal getPersonalFee() {
        return personalFee;
    }

    @SdkDeprecated
    public void setPersonalFee(BigDecimal personalFee) {
        this.personalFee = personalFee;
    }


    public DynamicObject getExpcommitcomnumDym() {
        return expcommitcomnumDym;
    }

    public void setExpcommitcomnumDym(DynamicObject expcommitcomnumDyn) {
        this.expcommitcomnumDym = expcommitcomnumDyn;
    }

    @SdkDeprecated
    public DynamicObject getExpcommitdepnumDym() {
        return expcommitdepnumDym;
    }

    @SdkDeprecated
    public void setExpcommitdepnumDym(DynamicObject expcommitdepnumDyn) {
        this.expcommitdepnumDym = expcommitdepnumDyn;
    }

    public Integer getPriceBillingType() {
        return priceBillingType;
    }

    @SdkDeprecated
    public void setPriceBillingType(Integer priceBillingType) {
        this.priceBillingType = priceBillingType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Two constants with keys "1" and "2". The display name is read through getame, not getName as
     * in the other enums.
     */
    public enum OrderSort {

        A(new MultiLangEnumBridge("国内", "AbstractOrderModel_16", "fi-er-business"), "1"),
        B(new MultiLangEnumBridge("国外", "AbstractOrderModel_17", "fi-er-business"), "2");
        private String key;
        private MultiLangEnumBridge bridge = null;

        OrderSort(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        @SdkDeprecated
        public String getKey() {
            return key;
        }

        /**
         * Resolves the display text for the current language through the bridge, like getName in
         * the other enums.
         */
        public String getame() {
            return bridge.loadKDString();
        }
    }

    /**
     * Adds this order's lookup keys to a model shared by many orders, so later data generation can
     * query existing records in bulk. The argument is cast to OrderExistDataModel, so passing any
     * other ExistDataModel subtype throws ClassCastException.
     */
    @Override
    @SdkDeprecated
    public void addExistDataFilter(ExistDataModel existData) {
        this.existData = (OrderExistDataModel)existData;
        // Added without a null or blank check, unlike the request bill number and booker below. A
        // null orderNum therefore lands in the filter set as it is.
        this.existData.getAllOrderFilter().add(this.orderNum);
        // Adds the request bill number only when it is non-null and not just whitespace, so blank
        // values never reach the filter.
        if (null != this.oaBillNum && !this.oaBillNum.trim().isEmpty()) {
            this.existData.getReqbillFilter().add(this.oaBillNum);
        }

        // The booker id gets the same non-blank rule before it enters the user filter.
        if (null!=this.sourceBookedId && !this.sourceBookedId.trim().isEmpty()) {
            this.existData.getUserFilter().add(this.sourceBookedId);
        }

        // Overwritten on every call, so when several orders share one model, the server of the
        // last order registered is the one kept.
        this.existData.setServer(this.server);

        // Reads the annotation from the runtime subclass, not from this abstract class. A subclass
        // without KDTripEntity gets null here, and the next line throws NullPointerException.
        KDTripEntity entityAnnotation = this.getClass().getAnnotation(KDTripEntity.class);
        String entityName = entityAnnotation.name();
        // Looks up the per-entity bucket and creates it on first use. For example, two orders of
        // the same entity land in one set, while an order of another entity starts a new set.
        // Duplicate order numbers collapse because the bucket is a set.
        Set<String> orderNums = (Set)this.existData.getOrderFilter().get(entityName);
        if (orderNums == null) {
            orderNums = new HashSet<>();
            this.existData.getOrderFilter().put(entityName, orderNums);
        }

        orderNums.add(this.orderNum);
    }

    @Override
    @SdkDeprecated
    public void generateData() throws TripException {
        // Passes in the model that addExistDataFilter filled before delegating, so the handler
        // sees the keys collected across all registered orders. Calling this before
        // addExistDataFilter passes a null model.
        this.orderHandle.setExistDataModel(this.existData);
        this.orderHandle.generateData(this);
    }

    @Override
    @SdkDeprecated
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

/*
 * Shared base for services that turn invoice data into expense entry rows on a bill's data model.
 * The constructor takes the data model from the context's extension view and reads the org-offset
 * flag from the invoice config. genExpenseItemEntry wraps the subclass hook createExpenseItemEntry
 * between optional before and after extension services from InvoiceServiceFactory. Which extension
 * method runs depends on the bill type, judged from the context view's entity or its parent page's
 * entity. Helpers pick seat grades from an ExpenseEntryBO, read or write fields only when the
 * model has them, and trim city-name suffixes.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

public abstract class  CreateEntryService extends AbstractInvoiceService{

    private static final Log log = LogFactory.getLog(CreateEntryService.class);

    protected  IDataModel dataModel;
    /**
     * Read once in the constructor, so a later change to the config is not seen by this instance.
     */
    protected boolean isOrgOffset;

    /**
     * Stays null until setCurSelectedItem is called; in this class only the getter reads it.
     */
    protected DynamicObject curSelectedItem = null;


    public CreateEntryService(InvoiceContext invoiceContext){
        super(invoiceContext);
        // The model comes from getExtView, while the bill-type checks and the trip-row lookup use
        // getView, so the two can belong to different pages.
        dataModel = invoiceContext.getExtView().getModel();
        isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();

    }



    /**
     * Left empty, so a subclass does nothing unless it overrides this method.
     */
    @Override
    public  void process(){
    }

    protected void initRelation(){
        // Only clears the cached relation data held by InvoiceUtils2.
        InvoiceUtils2.clearCacheRelation();
    }


    //生成费用明细，增加spi扩展
    protected final void genExpenseItemEntry(InvoiceContext invoiceContext,ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex){
        // The before extension runs first so it can change expenseEntryBO before the row is built
        // from it. The after extension runs once the row exists. Because this method is final,
        // subclasses cannot change this order.
        executeBeforeCreateExpenseEntry(invoiceContext,expenseEntryBO, rowIndex, parentIndex);
        createExpenseItemEntry(expenseEntryBO, rowIndex, parentIndex);
        executeAfterCreateExpenseEntry(invoiceContext,expenseEntryBO, rowIndex, parentIndex);
    }

    /**
     * Default does nothing; subclasses supply the actual row creation.
     */
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex){

    }


    public DynamicObject getCurSelectedItem() {
        return curSelectedItem;
    }

    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    private final void executeBeforeCreateExpenseEntry(InvoiceContext invoiceContext,ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex){
        try{
            IBeforeCreateExpenseItemEntryService beforeCreateExpenseService = InvoiceServiceFactory.getSingletonService(IBeforeCreateExpenseItemEntryService.class);
            // A null service means no extension is registered, and the step is skipped without
            // error.
            if (beforeCreateExpenseService == null){
                return;
            }
            IFormView view  = invoiceContext.getView();
            InvoiceContextProxy contextProxy = new  InvoiceContextProxy(invoiceContext);
            DataModelProxy modelProxy = new DataModelProxy(dataModel);
            log.info("【发票导入】调用费用明细生成前置服务前ExpenseEntryBO:" + expenseEntryBO);
            // The trip check comes first, so a page that matches several bill types gets only the
            // trip hook. Pages that match none of the types get no call at all.
            if (isTripBill(view)){
                // Null when no model up to the grandparent page has a trip entry, or no trip row is current.
                DynamicObject tripEntry = getTripEntryDynamicObject(parentIndex);
                beforeCreateExpenseService.beforeCreateExpenseItemEntryForTrip(contextProxy,modelProxy, tripEntry, expenseEntryBO, rowIndex, parentIndex);
            }else if (isPublicBill(view)||isDailyBill(view)){
                // Public and daily bills share one hook that receives only rowIndex; parentIndex
                // is not passed on.
                beforeCreateExpenseService.beforeCreateExpenseItemEntry(contextProxy,modelProxy, expenseEntryBO, rowIndex);
            }else if (isPool(view)){
                beforeCreateExpenseService.beforeCreateExpenseItemEntryForExpensePool(contextProxy,modelProxy, expenseEntryBO);
            }
            log.info("【发票导入】调用费用明细生成前置服务后ExpenseEntryBO:" + expenseEntryBO);
        }catch (Exception e){
            log.error("【发票导入】调用第三方明细生成前置服务异常:",e);
            // Any failure in the extension is rethrown with error code "0" and the original
            // message. This stops genExpenseItemEntry before createExpenseItemEntry runs.
            throw new KDBizException(e,new ErrorCode("0",e.getMessage()));
        }

    }

    private final void executeAfterCreateExpenseEntry(InvoiceContext invoiceContext,ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex){
        try{
            IAfterCreateExpenseItemEntryService afterCreateExpenseEntry = InvoiceServiceFactory.getSingletonService(IAfterCreateExpenseItemEntryService.class);
            if (afterCreateExpenseEntry == null){
                return;
            }
            IFormView view  = invoiceContext.getView();
            InvoiceContextProxy contextProxy = new  InvoiceContextProxy(invoiceContext);
            AfterDataModelProxy dataModelProxy = new AfterDataModelProxy(dataModel);

            log.info("【发票导入】调用费用明细生成后置服务前ExpenseEntryBO:" + expenseEntryBO);

            if (isTripBill(view)){
                DynamicObject tripEntry = getTripEntryDynamicObject(parentIndex);
                afterCreateExpenseEntry.afterCreateExpenseItemEntryForTrip(contextProxy, dataModelProxy, tripEntry, expenseEntryBO, rowIndex, parentIndex);
            }else if (isPublicBill(view)||isDailyBill(view)){
                afterCreateExpenseEntry.afterCreateExpenseItemEntry(contextProxy, dataModelProxy, expenseEntryBO, rowIndex);
            }else if (isPool(view)){
                afterCreateExpenseEntry.afterCreateExpenseItemEntryForExpensePool(contextProxy, dataModelProxy, expenseEntryBO);
            }
            log.info("【发票导入】调用费用明细生成后置服务后ExpenseEntryBO:" + expenseEntryBO);
        }catch (Exception e){
            log.error("【发票导入】调用第三方明细生成后置服务异常:",e);
            // A failure here is raised after the row has already been created by
            // createExpenseItemEntry.
            throw new KDBizException(e,new ErrorCode("0",e.getMessage()));
        }

    }

    //判断是否为差旅报销单
    private boolean isTripBill(IFormView view){
        String entityId = view.getEntityId();
        String parentEntityId = "";
        // With no parent view, parentEntityId stays the empty string, so only the page's own
        // entity decides the result.
        IFormView parentView =  view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null){
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isTripReimburseBill(entityId)||ErEntityTypeUtils.isTripReimburseBill(parentEntityId);
    }

    //判断是否为公对公单据
    private boolean isPublicBill(IFormView view){
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView =  view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null){
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isPublicReimburseBill(entityId)||ErEntityTypeUtils.isPublicReimburseBill(parentEntityId);
    }

    //判断是否为日常报销单
    private boolean isDailyBill(IFormView view){
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView =  view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null){
            parentEntityId = parentView.getEntityId();
        }
        return ErEntityTypeUtils.isDailyReimburseBill(entityId)||ErEntityTypeUtils.isDailyReimburseBill(parentEntityId);
    }

    //判断是否为费用池
    private boolean isPool(IFormView view){
        String entityId = view.getEntityId();
        String parentEntityId = "";
        IFormView parentView =  view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null){
            parentEntityId = parentView.getEntityId();
        }
        // The pool case covers both record bill kinds, whether on this page or on the parent page.
        return ErEntityTypeUtils.isTripRecordBill(entityId)||ErEntityTypeUtils.isExpenseRecordBill(entityId)
                ||ErEntityTypeUtils.isTripRecordBill(parentEntityId)||ErEntityTypeUtils.isExpenseRecordBill(parentEntityId);
    }


    //获取差旅明细DynamicObject
    private DynamicObject getTripEntryDynamicObject(int tripIndex){
        IFormView view  = invoiceContext.getView();
        IDataModel dataModel = view.getModel();
        // The search moves up one page at a time, from the current view to its parent and then to
        // the grandparent, and stops at the first model that has a tripentry property.
        if (dataModel.getProperty("tripentry")==null){
            dataModel = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId()).getModel();
        }
        if (null!=dataModel && dataModel.getProperty("tripentry")==null){
            IFormView parentView =  view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if (parentView != null) {
                dataModel =parentView.getViewNoPlugin(parentView.getFormShowParameter().getParentPageId()).getModel();
            }
        }

        if (null!=dataModel && dataModel.getProperty("tripentry")!=null){
            // An index of -1 means no trip row was given, so the current row is used. For example,
            // an index of 2 returns the third trip row; -1 with no current row (index below 0)
            // returns null.
            if (tripIndex!=-1){
                return dataModel.getEntryEntity("tripentry").get(tripIndex);
            }else {
                //若没有传入下标则以当前选中的行为准
                int currentRowIndex = dataModel.getEntryCurrentRowIndex("tripentry");
                if (currentRowIndex < 0){
                    return null;
                }
                return dataModel.getEntryEntity("tripentry").get(currentRowIndex);
            }
        }else {
            return null;
        }
    }

        /**
         * 设置座位等级(同时设置对应等级类型)
         */
        Set getSeatGradle(ExpenseEntryBO expenseEntryBO, DynamicObject expenseItemDO, RefObject<String> attrRef) {
            // Defaults to the empty string when there is no expense item, which sends the method
            // into the fallback branch below.
            String attribute = "";
            if (expenseItemDO != null) {
                attribute = expenseItemDO.getString("attribute");
            }

            Set<String> seatGrade = new HashSet<>(16);
            Map<String, Set<String>>  seatGradeBO = expenseEntryBO.getSeatGrades();
            if (seatGradeBO == null) {
                // Returns before attrRef is set, so the caller's reference keeps its previous
                // value.
                return seatGrade;
            }
            if (StringUtils.equals(attribute, "2")) {
                // 飞机
                seatGrade = seatGradeBO.get("2");
            } else if (StringUtils.equals(attribute, "4")) {
                //公共交通
                seatGrade = seatGradeBO.get("4");
            } else if (StringUtils.equals(attribute, "7")) {
                seatGrade = seatGradeBO.get("7");
            } else {
                // Fallback for any other attribute: a grade is chosen only when exactly one
                // vehicle type has grades. For example, {"2": {}, "4": {"A"}} gives {"A"} and sets
                // the attribute to "4". If two sets are non-empty, the result is the empty set and
                // the attribute is left unchanged.
                List<Set> nonEmptySeatGrades = seatGradeBO.values().stream().filter(m -> m.size() > 0).collect(Collectors.toList());
                if (nonEmptySeatGrades.size() > 1) {
                    log.info("存在不同类型交通工具的座位等级，座位等级字段不赋值");
                } else if (nonEmptySeatGrades.size() == 1) {
                    seatGrade = nonEmptySeatGrades.get(0);
                    // Exactly one entry is non-empty here, so this finds the key of the same set
                    // picked on the line above.
                    attribute = seatGradeBO.entrySet().stream().filter(m -> m.getValue().size() > 0).findFirst().get().getKey();
                }
            }
            // Written back on every path except the early null return, so the caller sees the
            // attribute that matches the returned set.
            attrRef.setValue(attribute);
            return seatGrade;
        }

    /**
     * 若字段存在则设置值
     */
    public void setValueIfExist(String name, Object value, int rowIndex, int parentIndex){
        // Fields missing from the model are skipped silently, so the same creation code can run on
        // bills whose forms lack some fields.
        if (dataModel.getProperty(name)!=null){
            dataModel.setValue(name, value, rowIndex, parentIndex);
        }
    }

    public void setValueIfExist(String name, Object value, int rowIndex){
        if (dataModel.getProperty(name)!=null){
            dataModel.setValue(name, value, rowIndex);
        }
    }

    public void setValueIfExist(String name, Object value){
        if (dataModel.getProperty(name)!=null){
            dataModel.setValue(name, value);
        }
    }

    /**
     * 若字段存在获取值
     */
    public Object getValueIfExist(String name){
        // Returns null both when the field is missing and when its value is null, and callers
        // cannot tell these cases apart.
        if (dataModel.getProperty(name)!=null){
            return  dataModel.getValue(name);
        }
        return null;
    }

    public Object getValueIfExist(String name, int rowIndex){
        if (dataModel.getProperty(name)!=null){
            return  dataModel.getValue(name,rowIndex);
        }
        return null;
    }

    public Object getValueIfExist(String name, int rowIndex, int parentIndex){
        if (dataModel.getProperty(name)!=null){
            return  dataModel.getValue(name,rowIndex, parentIndex);
        }
        return null;
    }

    /**
     * 若含有"市"或"特别行政区"的 截断
     */
    protected String subStringCity(String cityName){
        // Null and empty input both give the empty string, never null.
        if (StringUtils.isEmpty(cityName)){
            return "";
        }
        String result = cityName;
        // Both markers are loaded as localized resources, so the text that gets removed follows
        // the current language resource.
        String cityRes =  ResManager.loadKDString("市","CreateNewTripItemEntryServiceImpl_0", "fi-er-business", new Object[0]);
        String specCityRes =  ResManager.loadKDString("特别行政区","CreateNewTripItemEntryServiceImpl_1", "fi-er-business", new Object[0]);
        //先判断结尾为"市"的，
        if (result.endsWith(cityRes)){
            // The city marker is removed only as a suffix, so "X市" becomes "X" while a 市 in the
            // middle of the name stays.
            result = result.substring(0,result.length()-cityRes.length());
        }
        // The region marker is removed wherever it occurs, so "Y特别行政区" becomes "Y".
        result = result.replace(specCityRes,"");
        return result;
    }

}

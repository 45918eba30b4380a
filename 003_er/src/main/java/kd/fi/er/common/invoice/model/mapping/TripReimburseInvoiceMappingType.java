/*
 * Maps the trip reimbursement bill onto the shared invoice mapping type. It fills the inherited
 * field-key strings and reads the expense detail rows that sit one level down, under each
 * "tripentry" row. One instance is built when the class loads and is handed out through
 * getInvoiceBillMappingType, typed as the base class. Each lookup has a DynamicObject form and an
 * IDataModel form that differ only in how the trip rows are fetched. Both forms return new empty
 * containers instead of null when nothing is found.
 */
package kd.fi.er.common.invoice.model.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 * 行程报销单单据标识<br>
 */
public class TripReimburseInvoiceMappingType extends InvoiceBillMappingType{
    private final static TripReimburseInvoiceMappingType instance = new TripReimburseInvoiceMappingType();
    public static InvoiceBillMappingType getInvoiceBillMappingType(){
        return instance;
    }

    /**
     * Private so the static instance is the only one. Each key names a field on the bill; expense
     * rows are keyed "entryentity" under each trip row, not on the header.
     */
    private TripReimburseInvoiceMappingType(){
        this.itemKey = "expenseitem";
        this.expenseEntityKey = "entryentity";
        this.companyKey = "company";
        this.costCompanyKey = "costcompany";
        this.specialKey = "isvactax";
        this.offsetKey = "offset";
        this.itemOffsetKey = ErTripExpenseItemConstant.OFFSET;
        this.amountKey = "orientryamount";
        this.curAmountKey = "entryamount";
        this.approveAmountKey = "orientryappamount";
        this.curApproveAmountKey = "entryappamount";
        this.noTaxAmountKey = "notaxamount";
        this.airportConsFeeKey = "airportconstructionfee";

        // 税率信息相关
        this.quoteTypeKey = "detailquotetype";
        this.entryCurrencyKey = "entrycurrency";
        this.deductibleTaxKey = "deductibletax";
    }

    /**
     * 获取单据中费用类型entryentity集合
     *
     * @param dataEntity 单据内容
     * @param parentIndex 少数单据存在多行程
     * @return
     */
    @Override
    public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex){
        // Takes the trip row at parentIndex and returns that row's own detail collection, not a
        // copy. A missing trip entry, or an index at or past the row count (for example 2 when
        // there are two trip rows), gives a new empty collection.
        DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
        if (tripEntry != null && tripEntry.size() > parentIndex){
            return tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
        }
        return new DynamicObjectCollection();
    }

    /**
     * 获取单据中费用类型entryentity集合
     *
     * @param dataModel 单据内容
     * @param parentIndex 少数单据存在多行程
     * @return
     */
    @Override
    public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex){
    	// Same lookup as the DynamicObject form, but the trip rows come from the data model's
    	// entry entity.
    	DynamicObjectCollection tripEntry = dataModel.getEntryEntity("tripentry");
        if (tripEntry != null && tripEntry.size() > parentIndex){
            return tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
        }
        return new DynamicObjectCollection();
    }

    /**
     * 获取所有行程单据中费用类型entryentity集合
     *
     * @param dataEntity 单据内容
     * @return
     */
    @Override
    public List<DynamicObject> getAllExpenseEntityEntities(DynamicObject dataEntity){
        DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
        // A missing or empty trip entry yields a new empty list.
        if (tripEntry == null || tripEntry.isEmpty()){
            return new ArrayList<>();
        }

        // Flattens every trip row's detail rows into one new list in trip order, skipping null
        // trip rows and missing or empty detail collections. Trips holding 2 and 3 rows give a
        // list of 5 that holds the same row objects.
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject tripEntity : tripEntry){
            if (tripEntity == null){
                continue;
            }
            DynamicObjectCollection detailEntry = tripEntity.getDynamicObjectCollection("entryentity");
            if (detailEntry != null && !detailEntry.isEmpty()){
                for (DynamicObject detailEntity : detailEntry){
                    list.add(detailEntity);
                }
            }
        }
        return list;
    }

    /**
     * 获取所有行程单据中费用类型entryentity集合
     *
     * @param dataModel 单据内容
     * @return
     */
    @Override
    public List<DynamicObject> getAllExpenseEntityEntities(IDataModel dataModel){
    	
    	// Mirrors the DynamicObject form over the data model's trip rows, with the same skipping
    	// rules and ordering.
    	DynamicObjectCollection tripEntry = dataModel.getEntryEntity("tripentry");
        if (tripEntry == null || tripEntry.isEmpty()){
            return new ArrayList<>();
        }

        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject tripEntity : tripEntry){
            if (tripEntity == null){
                continue;
            }
            DynamicObjectCollection detailEntry = tripEntity.getDynamicObjectCollection("entryentity");
            if (detailEntry != null && !detailEntry.isEmpty()){
                for (DynamicObject detailEntity : detailEntry){
                    list.add(detailEntity);
                }
            }
        }
        return list;
    }
}

/*
 * Edit-page plugin for trip type records that blocks a save which would give an organization a
 * second default trip type, and closes the page once a save succeeds. beforeDoOperation intercepts
 * Save operations and calls validateDefalutDataIsOnlyOne with the record's createorg and primary
 * key, cancelling the save when it returns false. afterDoOperation then closes the view only when
 * the save operation reports success, so a failed save leaves the page open for correction.
 */
package kd.fi.er.formplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 出差类型管理编辑页面
 */
public class TripTypeEdit extends AbstractBasePlugIn {
    private static final String IS_DEFAULT = "default";
    private static final String CREATEORG = "createorg";

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("tbmain");
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        
        if ("save".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            IOperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                this.getView().close();
            }
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        Object op = args.getSource();
        // The check runs only for Save operations, and other operations pass through unchanged.
        if (op instanceof Save) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            if (!validateDefalutDataIsOnlyOne(dataEntity.getDynamicObject(CREATEORG), dataEntity.getPkValue())) {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("".equalsIgnoreCase(propName)) {
            this.getView().showMessage(ResManager.loadKDString("是否保存修改项", "TripTypeEdit_0",
                    "fi-er-formplugin"));
        }
    }
    
    /**
     * 校验创建组织下默认出差类型是否唯一，如果是唯一才能保存
     *
     * @param org 创建组织
     * @param currentPk 当前主键
     */
    protected boolean validateDefalutDataIsOnlyOne(Object org, Object currentPk) {
        // The result stays true unless the record is flagged default and another default record
        // already exists for the same organization.
        boolean isALLow = true;

        DynamicObject dataEntity = getModel().getDataEntity(true);
        // Records not flagged as default are never blocked.
        if (dataEntity.getBoolean(IS_DEFAULT)) {
            Object creatOrgId = ErCommonUtils.getPk(org);
            //创建组织为空时，取当前用户所属公司
            if (creatOrgId == null) {
                Long userId = CommonServiceHelper.getCurrentUserID();
                creatOrgId = CommonServiceHelper.getCompanyIdByUserId(userId);
            }

            QFilter tripTypeFilter = new QFilter(CREATEORG, "=", creatOrgId);
            tripTypeFilter = tripTypeFilter.and(IS_DEFAULT, "=", true);
            // Excluding the current primary key lets an existing default record be saved again
            // without matching itself.
            tripTypeFilter = tripTypeFilter.and("id", "!=", currentPk);

            // The query runs against the page's own entity, so it checks whichever entity this
            // page edits.
            DynamicObject[] types = BusinessDataServiceHelper.load(this.getView().getEntityId(),
                            "id" + "," + "number" + "," + CREATEORG + "," + IS_DEFAULT,
                            new QFilter[] {tripTypeFilter});
            if (types.length > 0) {
                // The organization name comes from the first match. The numbers of all matches,
                // skipping empty ones, are joined with commas into the tip; for example, two
                // matches numbered 001 and 002 give "001,002".
                String orgName = types[0].getDynamicObject(CREATEORG).getString("name");
                List<String> numberList = Arrays.asList(types).stream()
                        .filter(type -> StringUtils.isNotEmpty(type.getString("number")))
                        .map(type -> type.getString("number"))
                        .collect(Collectors.toList());

                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("%1$s已存在默认的出差类型，其编号值为%2$s。", "TripTypeEdit_1",
                                "fi-er-formplugin", new Object[0]), orgName,
                        StringUtils.join(numberList, ",")));

                isALLow = false;
            }
        }
        return isALLow;
    }
    
    
}

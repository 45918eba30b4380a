/*
 * Checks and prepares a field-mapping configuration bill on save. The validator registered in
 * onAddValidators inspects every bill: the two JSON sample texts must parse as objects, the plugin
 * text must contain "#", brackets in active query and filter rows must balance without nesting,
 * pageIndex and pageSize values must be digits, and active field-map rows need unique target
 * fields, required source fields and exactly one primary key. Errors are added per bill and
 * checking continues, so one bill can collect several messages. beforeExecuteOperationTransaction
 * rewrites the non-empty JSON sample texts through TripSyncLogUtils.genClobJsonStr before they are
 * stored.
 */
package kd.fi.er.opplugin.trip.fieldmapping;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

import org.apache.commons.lang3.StringUtils;

public class FieldmappingBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Every check below adds a message rather than stopping, so all problems of all bills are
        // reported in one pass.
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = this.getDataEntities();
                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    String paramsjson_tag = bill.getString("paramsjson_tag");
                    // Null or empty samples are allowed; any other text must be something fastjson
                    // can parse as a JSON object, otherwise the exception is turned into a
                    // message.
                    if (null != paramsjson_tag && !paramsjson_tag.isEmpty()) {
                        try {
                            JSON.parseObject(paramsjson_tag);
                        } catch (Exception e) {
                            addErrorMessage(billEntity
                                    , ResManager.loadKDString("请求参数报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_08", "fi-er-opplugin",
                                    new Object[0]));
                        }
                    }
                    String datajson_tag = bill.getString("datajson_tag");
                    if (null != datajson_tag && !datajson_tag.isEmpty()) {
                        try {
                            JSON.parseObject(datajson_tag);
                        } catch (Exception e) {
                            addErrorMessage(billEntity
                                    , ResManager.loadKDString("返回数据报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_07", "fi-er-opplugin",
                                    new Object[0]));
                        }
                    }
                    String classforname = bill.getString("classforname");
                    // A null value, or text without "#" such as "a.b.C", is rejected.
                    if (null == classforname || !classforname.contains("#")) {
                        addErrorMessage(billEntity
                                , ResManager.loadKDString("请填写插件或插件格式不正确。", "FieldmappingBillSaveOp_14", "fi-er-opplugin",
                                new Object[0]));
                    }

                    DynamicObjectCollection queryentry = bill.getDynamicObjectCollection("queryentry");
                    if (null != queryentry && !queryentry.isEmpty()) {
                        // count is the number of brackets currently open among active rows
                        // (querystatus "1"); inactive rows are ignored. Nesting is refused: rows
                        // "(" and "(" give count 2 and an error, while row "(" followed by row ")"
                        // goes 1 then 0 and passes.
                        int count = 0;
                        for (int i = 0; i < queryentry.size(); i ++) {
                            DynamicObject query = queryentry.get(i);
                            if ("1".equals(query.getString("querystatus"))) {
                                if ("(".equals(query.getString("queryleftbracket"))) {
                                    count ++;
                                }
                                // Once count exceeds 1 or drops below 0 it is not reset, so each
                                // later active row repeats the same message until count returns to
                                // range.
                                if (count > 1) {
                                    addErrorMessage(billEntity
                                            , ResManager.loadKDString("查询条件配置错误，左右括号不一致。", "FieldmappingBillSaveOp_04", "fi-er-opplugin",
                                            new Object[0]));
                                }
                                if (")".equals(query.getString("queryrightbracket"))) {
                                    count --;
                                }
                                if (count < 0) {
                                    addErrorMessage(billEntity
                                            , ResManager.loadKDString("查询条件配置错误，左右括号不一致。", "FieldmappingBillSaveOp_04", "fi-er-opplugin",
                                            new Object[0]));
                                }
                                String queryfield = query.getString("queryfield");
                                // StringUtils.isNumeric accepts only digit characters, so null,
                                // "", "-1" and "1.5" all fail; the reported row is i + 1, counting
                                // inactive rows too.
                                if(queryfield.equals("pageIndex") && !StringUtils.isNumeric(query.getString("queryvalue"))){
                                    addErrorMessage(billEntity,
                                            ResManager.loadKDString("第%s行，当字段是pageIndex时，值请填入整数。", "FieldmappingBillSaveOp_15", "fi-er-opplugin", new Object[]{i + 1}));
                                }
                                if(queryfield.equals("pageSize") && !StringUtils.isNumeric(query.getString("queryvalue"))){
                                    addErrorMessage(billEntity,
                                            ResManager.loadKDString("第%s行，当字段是pageSize时，值请填入整数。", "FieldmappingBillSaveOp_13", "fi-er-opplugin", new Object[]{i + 1}));
                                }
                            }
                        }
                        // A bracket left open after the last active row is reported once here.
                        if (count > 0) {
                            addErrorMessage(billEntity
                                    , ResManager.loadKDString("查询条件配置错误，左右括号不一致。", "FieldmappingBillSaveOp_04", "fi-er-opplugin",
                                    new Object[0]));
                        }
                    }
                    // Same bracket rules as the query rows, applied to active filter rows
                    // (filterstatus "1").
                    DynamicObjectCollection filterentry = bill.getDynamicObjectCollection("filterentry");
                    if (null != filterentry && !filterentry.isEmpty()) {
                        int count = 0;
                        for (DynamicObject dynamicObject : filterentry) {
                            if (!"1".equals(dynamicObject.getString("filterstatus"))) {
                                continue;
                            }
                            if ("(".equals(dynamicObject.getString("filterleftbracket"))) {
                                count ++;
                            }
                            if (count > 1) {
                                addErrorMessage(billEntity
                                        , ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。", "FieldmappingBillSaveOp_01", "fi-er-opplugin",
                                        new Object[0]));
                            }
                            if (")".equals(dynamicObject.getString("filterrightbracket"))) {
                                count --;
                            }
                            if (count < 0) {
                                addErrorMessage(billEntity
                                        , ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。", "FieldmappingBillSaveOp_01", "fi-er-opplugin",
                                        new Object[0]));
                            }
                        }
                        if (count > 0) {
                            addErrorMessage(billEntity
                                    , ResManager.loadKDString("数据过滤配置错误，左右括号数量不一致。", "FieldmappingBillSaveOp_01", "fi-er-opplugin",
                                    new Object[0]));
                        }
                    }
                    DynamicObjectCollection fieldmapentry = bill.getDynamicObjectCollection("fieldmapentry");
                    if (null != fieldmapentry && !fieldmapentry.isEmpty()) {
                        // pkcount counts active rows marked as primary key, and fileds records
                        // target fields seen so far; a repeated target is reported at its later
                        // row, e.g. rows 2 and 5 sharing a target give an error for row 5.
                        int pkcount = 0;
                        List<String> fileds = new ArrayList<>(fieldmapentry.size());
                        for (int i = 0; i < fieldmapentry.size(); i ++) {
                            DynamicObject fieldmap = fieldmapentry.get(i);
                            if ("1".equals(fieldmap.getString("mapstatus"))) {
                                Boolean mapprimarykey = fieldmap.getBoolean("mapprimarykey");
                                if (mapprimarykey) {
                                    pkcount ++;
                                }
                                String maptargetfield = fieldmap.getString("maptargetfield");
                                if (fileds.contains(maptargetfield)) {
                                    addErrorMessage(billEntity,
                                            String.format(ResManager.loadKDString("“字段映射”第%1$s行的“目标单字段”重复。", "FieldmappingBillSaveOp_05", "fi-er-opplugin",
                                                    new Object[0]), i + 1));
                                } else {
                                    fileds.add(maptargetfield);
                                }
                                String maptype = fieldmap.getString("maptype");
                                String fmapsourcefield = fieldmap.getString("mapsourcefield");
                                // maptype "1" means the value comes from a source field, so a null
                                // or blank source field is an error.
                                if ("1".equals(maptype) && (null == fmapsourcefield || fmapsourcefield.trim().isEmpty())) {
                                    addErrorMessage(billEntity,
                                            String.format(ResManager.loadKDString("字段映射第%s行，取值方式为源单字段，源单字段的值必填。", "FieldmappingBillSaveOp_06", "fi-er-opplugin",
                                                    new Object[0]), i + 1));
                                }
                                String maptypeext = fieldmap.getString("maptypeext");
                                String mapsourcefieldext = fieldmap.getString("mapsourcefieldext");
                                // The same rule applies to the second-development pair maptypeext
                                // and mapsourcefieldext.
                                if ("1".equals(maptypeext) && (null == mapsourcefieldext || mapsourcefieldext.trim().isEmpty())) {
                                    addErrorMessage(billEntity,
                                            String.format(ResManager.loadKDString("“字段映射”第%s行：“取值方式（二次开发）”为“源单”时，“源单字段（二次开发）”的值必填。", "FieldmappingBillSaveOp_09", "fi-er-opplugin",
                                                    new Object[0]), i + 1));
                                }
                            }
                        }
                        // Applies only when fieldmapentry has rows; if every row is inactive,
                        // pkcount stays 0 and this error is raised. An empty entry skips the
                        // primary key check altogether.
                        if (pkcount == 0) {
                            addErrorMessage(billEntity,
                                    ResManager.loadKDString("字段映射未设置主键。", "FieldmappingBillSaveOp_02", "fi-er-opplugin",
                                            new Object[0]));
                        }
                        if (pkcount > 1) {
                            addErrorMessage(billEntity,
                                    ResManager.loadKDString("字段映射不能设置多个主键。", "FieldmappingBillSaveOp_03", "fi-er-opplugin",
                                            new Object[0]));
                        }
                    }
                }

            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only non-empty sample texts are rewritten; null or empty values are stored unchanged.
        DynamicObject[] objects = e.getDataEntities();
        for (DynamicObject d : objects) {
            String paramsjson_tag = d.getString("paramsjson_tag");
            if (null != paramsjson_tag && !paramsjson_tag.isEmpty()) {
                d.set("paramsjson_tag", TripSyncLogUtils.genClobJsonStr(paramsjson_tag));
            }
            String datajson_tag = d.getString("datajson_tag");
            if (null != datajson_tag && !datajson_tag.isEmpty()) {
                d.set("datajson_tag", TripSyncLogUtils.genClobJsonStr(datajson_tag));
            }
        }
    }

}

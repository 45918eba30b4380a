/*
 * Static helpers for the expense image workflow: rendering a bill cover PDF, choosing the image
 * print template for an entity, and looking up an image number. Template selection is a two-step
 * path. getConfigedPrintTplFormNumber groups the enabled templates by creating org, splitting them
 * into plain and condition-matched lists. getImageByOrg then picks the nearest org in the user's
 * org chain. The last two methods link a plane order's images to its travel reimbursement bill.
 * upload attaches them; syncImageToInvoiceCloud pushes them via ImageUtils.pushInvoiceCloud and
 * writes the returned serial number back to matching invoice rows. No state is shared besides the
 * logger.
 */
package kd.fi.er.business.image;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.AttachmentUtils;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ImageUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

public class ImageServiceHelper {

    /**
     * The only field; every method is static and communicates through arguments and return values.
     */
    private static final Log log = LogFactory.getLog(ImageServiceHelper.class);

    @SdkDeprecated
    public static byte[] createSinglePdf(String pageId, String formId, String templateFormId, Object pkId) {
        // A non-blank id means the template exists as form metadata and goes to the classic print
        // service; a blank id falls through to the newer print engine, which looks the template up
        // by the same number.
        String tplId = MetadataDao.getIdByNumber(templateFormId, MetaCategory.Form);
        log.info(String.format("创建单据封面pdf, pageId : %s, formId: %s, templateFormId: %s, tplId: %s", pageId, formId, templateFormId,
                tplId));

        byte[] result = null;
        if (!StringUtils.isBlank(tplId)) {
            result = PrintServiceHelper.createSinglePdf(pageId, formId, templateFormId, pkId);
        } else {
            // 新模板导出pdf
            PrintWork printWork = new PrintWork();
            printWork.setPrintLang(ResManager.getLanguage());
            printWork.setExpType("1");
            printWork.setPageId(pageId);

            PrintTask printTask = new PrintTask();
            tplId = BosPrintServiceHelper.getTplIdByNum(templateFormId);
            log.debug("创建单据封面的pdf，新模板id：" + tplId);
            printTask.setTplId(tplId);
            // One pk per task, so the engine is expected to produce one attachment; only the first
            // detail is read below.
            printTask.setPkIds(Collections.singletonList(pkId));
            printWork.setTaskList(Collections.singletonList(printTask));

            PrtAttach attach = BosPrintServiceHelper.execPrint(printWork);
            // 获取附件信息(执行打印任务总附件信息)
            List<PrtAttach.AttachDetail> attachDetails = attach.getAttachDetail();
            log.info("创建单据封面的pdf，execPrint 返回附件详情数据：" + JSON.toJSONString(attachDetails));
            // With no attachment details, result stays null and the method ends up returning an
            // empty array.
            if (!CollectionUtils.isEmpty(attachDetails)) {
                // 获取第一个打印任务的附件信息(默认打印一张单据时)
                PrtAttach.AttachDetail attachDetail = attachDetails.get(0);
                InputStream inputStream = BosPrintServiceHelper.getFileInputStream(attachDetail.getFilePath());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int nRead;
                byte[] data = new byte[16384];

                // Try-with-resources closes the print stream; on IOException the bytes already
                // copied into the buffer are still returned, so a partial PDF is possible.
                try (InputStream in = inputStream) {
                    while ((nRead = in.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }
                } catch (IOException e) {
                    log.error(e);
                }
                result = buffer.toByteArray();
            }
        }
        log.info("创建单据封面的pdf数据："+ (result == null ? 0 : result.length));

        // Callers never receive null; failure and an empty rendering both yield a zero-length
        // array.
        return result == null ? new byte[0] : result;
    }

    /**
     * 获取配置页面影像模板标识
     *
     * @deprecated
     * @param mainEntityId 标识
     * @param userOrgId 用户组织id
     * @return 影像模板标识
     */
    @SdkDeprecated
    public static String getConfigedPrintTplFormNumber(String mainEntityId, Long userOrgId) {
        // Delegates with a null bill, leaving conditional-entry handling to whatever id
        // ErCommonUtils.getPk yields for it.
        return getConfigedPrintTplFormNumber(null, mainEntityId, userOrgId);
    }

    /**
     * 获取配置页面影像模板标识
     *
     * @param bill         单据
     * @param mainEntityId 标识
     * @param userOrgId    用户组织id
     * @return 影像模板标识
     */
    public static String getConfigedPrintTplFormNumber(DynamicObject bill, String mainEntityId, Long userOrgId) {
        // The id only decides whether entry conditions are evaluated; a null or non-positive id
        // treats every entry as unconditional.
        Long id = ErCommonUtils.getPk(bill);
        log.info("获取影像模版, id: {}， mainEntityId: {}", id, mainEntityId);
        // Restricts templates to those the user org may use under base-data control; a null filter
        // adds no restriction.
        QFilter baseDataQFilter = BaseDataServiceHelper.getBaseDataFilter("er_image_tpl", userOrgId);
        // Keeps enabled templates that have at least one entry for this entity; other entities'
        // entries are filtered out again below.
        QFilter mainQFilter = QFilter.of("print_tpl_entry.entitymeta.id=? and enable = '1'", new Object[]{mainEntityId});
        log.info("baseDataQFilter: " + baseDataQFilter + ", mainQFilter: " + mainQFilter + ", mainEntityId: " + mainEntityId + ", userOrgId:" + userOrgId);
        if (baseDataQFilter != null) {
            mainQFilter.and(baseDataQFilter);
        }
        Map<Object, DynamicObject> imageTplMap = BusinessDataServiceHelper.loadFromCache("er_image_tpl", new QFilter[]{mainQFilter});
        if (imageTplMap == null || imageTplMap.isEmpty()) {
            return null;
        } else {
            log.info("imageTplMap: " + imageTplMap.keySet());

            /*
             * 1.按创建组织归集影像模板：无条件的模板（或新单据）归入普通模板，
             *   带条件且与单据匹配的模板单独归集
             */
            Map<Long, List<String>> createOrgIdMappingTplFormNumber = Maps.newHashMapWithExpectedSize(imageTplMap.size());
            Map<Long, List<String>> imageMapWithCondtion = Maps.newHashMapWithExpectedSize(imageTplMap.size());
            // 2.获取用户管理组织的最接近的影像模板
            imageTplMap.values().forEach((tpl) -> {
                Long createOrgId = (Long) tpl.getDynamicObject("createorg").getPkValue();
                List<String> tplFormNumbers = createOrgIdMappingTplFormNumber.get(createOrgId);
                if (tplFormNumbers == null) {
                    tplFormNumbers = Lists.newArrayList();
                }

                List imageListWithCondtion = imageMapWithCondtion.get(createOrgId);
                if (imageListWithCondtion == null) {
                    imageListWithCondtion = Lists.newArrayList();
                }

                DynamicObjectCollection printTplEntryDOs = tpl.getDynamicObjectCollection("print_tpl_entry");
                // Only entries for the requested entity are considered, in collection order.
                List<DynamicObject> printTplEntryOpt = (List) printTplEntryDOs.stream().filter((entry) -> {
                    return Objects.equals(entry.getDynamicObject("entitymeta").getPkValue(), mainEntityId);
                }).collect(Collectors.toList());
                for (DynamicObject d : printTplEntryOpt) {
                    DynamicObject printTpl = d.getDynamicObject("printtpl");
                    // An entry without a print template contributes an empty form number rather
                    // than being skipped.
                    String tplFormNumber = printTpl != null ? printTpl.getString("number") : "";
                    String con = d.getString("conditionjs_tag");
                    // Unconditional entries collect in the plain list. The loop stops at the first
                    // conditional entry that matches, so later entries of that template are never
                    // read. Example: entries A (no condition), B (condition matches), D (no
                    // condition) give plain [A] and conditional [B], and D is skipped.
                    if (!StringUtils.isNotEmpty(con) || id == null || id.compareTo(0L) <= 0) {
                        tplFormNumbers.add(tplFormNumber);
                        continue;
                    }
                    // 带条件的模板只取第一个匹配的
                    if (BillSettingRuleUtil.matchByCondition(bill, d)) {
                        imageListWithCondtion.add(tplFormNumber);
                        break;
                    }
                }

                // Only orgs with at least one candidate are stored, so every key passed to
                // getImageByOrg maps to a non-empty list.
                if (tplFormNumbers.size() != 0) {
                    createOrgIdMappingTplFormNumber.put(createOrgId, tplFormNumbers);
                }

                if (imageListWithCondtion.size() > 0) {
                    imageMapWithCondtion.put(createOrgId, imageListWithCondtion);
                }
            });
            // The default tree type is used unless a control strategy for er_image_tpl names a
            // control view.
            String orgViewType = "01";
            QFilter qFilter = new QFilter("basedataid.id", "=", "er_image_tpl");
            DynamicObject ctlStrategyDO = BusinessDataServiceHelper.loadSingleFromCache("bd_bddefctrlstrtgy", new QFilter[]{qFilter});
            DynamicObject orgViewDO;
            if (ctlStrategyDO != null && (orgViewDO = ctlStrategyDO.getDynamicObject("ctrlview")) != null) {
                orgViewType = orgViewDO.getString("treetype");
            }

            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgViewType, userOrgId);
            // The user's own org is appended last, so the reverse scan in getImageByOrg checks it
            // first, then the superiors in reverse of the order the org service returns them.
            superOrgIds.add(userOrgId);
            String imageTplFormNumber = null;
            // Any condition-matched template takes priority over plain ones, whatever the org
            // distance. Example: a matched template from a top-level org beats a plain template
            // created by the user's own org.
            if (imageMapWithCondtion.size() > 0) {
                imageTplFormNumber = getImageByOrg(imageMapWithCondtion, superOrgIds);
            } else {
                imageTplFormNumber = getImageByOrg(createOrgIdMappingTplFormNumber, superOrgIds);
            }

            return imageTplFormNumber;
        }
    }

    /**
     * 计算最适合的模版
     * @param createOrgIdMappingTplFormNumber key：影响模版的创建组织 value：模版标识
     * @param superOrgIds 用户组织的所有上级组织id和当前用户
     */
    private static String getImageByOrg(Map<Long, List<String>> createOrgIdMappingTplFormNumber, List<Long> superOrgIds) {
        if(createOrgIdMappingTplFormNumber.size() == 0) {
            return null;
        }
        // The start value is whichever key the hash map iterates first. When no org in the chain
        // created a template, that key's template is still returned.
        Long nearbyOrgId = createOrgIdMappingTplFormNumber.keySet().iterator().next();
        // Walks from the end of the list, where the caller placed the user's own org, and stops at
        // the first org owning a candidate.
        for (int i = superOrgIds.size() - 1; i >= 0; i--) {
            Long superOrgId = superOrgIds.get(i);
            if (createOrgIdMappingTplFormNumber.containsKey(superOrgId)) {
                nearbyOrgId = superOrgId;
                break;
            }
        }
        if(CollectionUtils.isEmpty(createOrgIdMappingTplFormNumber.get(nearbyOrgId))) {
            return null;
        }
        log.info("匹配到的影像模版： {}, {}", nearbyOrgId, SerializationUtils.toJsonString(createOrgIdMappingTplFormNumber.get(nearbyOrgId)));
        // Returns the first form number for that org, i.e. the first qualifying entry found in
        // collection order.
        return createOrgIdMappingTplFormNumber.get(nearbyOrgId).get(0);
    }

    @SdkDeprecated
    public static String getImageNumber(String entityName, Long billId) {

        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setBillId(String.valueOf(billId));
        imageInfo.setBilltype(entityName);//实体标识
        // The fully qualified platform helper is needed because this class shares its simple name;
        // the query carries the bill id as a string and the entity as bill type.
        ImageInfo result = kd.bos.servicehelper.image.ImageServiceHelper.getImageInfoInside(imageInfo); //已存在的影像信息
        // An absent image record gives an empty string, never null.
        String re = result == null ? "" : result.getImageNo();
        log.info(String.format("getImageNumber param:%1$s,%2$s;影像编码:%3$s", entityName, billId, re));
        return re;
    }

    @SdkDeprecated
    public static String convertBase64Str(byte[] bytes) {
        byte[] encode = Base64.getEncoder().encode(bytes);
        // The string uses the platform default charset; Base64 output is all ASCII characters.
        return new String(encode);
    }

    public static void writePdfToDisk(String path, byte[] bytes) {
        File file = new File(path);
        // A failed createNewFile is only logged; the FileOutputStream below creates or truncates
        // the file anyway.
        if (!file.exists()) {
            try {
                boolean createNewFile = file.createNewFile();
                if (!createNewFile) {
                    log.info(String.format("path:%s ,failed to create file", path));
                }
            } catch (IOException e) {
                log.error(e);
            }
        }
        // Write errors are logged, not thrown, so the caller gets no signal that the file is
        // missing or incomplete.
        try (FileOutputStream output = new FileOutputStream(file);) {
            output.write(bytes);
        } catch (IOException e) {
            log.error(e);
        }

    }

    /**
     * 上传订单影像信息到关联差旅报销单附件
     * @param planebill 订单
     * @param isweb 是否web端
     * @return 提示信息
     */
    public static String upload(DynamicObject planebill, Boolean isweb) {

        // The reimbursement bill is found through the nested order number of its trip entries;
        // queryOne yields at most one row even if several bills reference the order.
        QFilter qFilter = new QFilter("tripentry.entryentity.ordernum", "=", planebill.getString("ordernum"));
        DynamicObject reimbursebill = QueryServiceHelper.queryOne("er_tripreimbursebill", "id,billno,creator", new QFilter[]{qFilter});
        if (null == reimbursebill) {
            log.info("订单：{} 影像信息上传差旅报销单附件订单不存在关联的差旅报销单。", planebill.getString("ordernum"));
            // Failures come back as localized messages, not exceptions; a null or blank message
            // means success.
            return ResManager.loadKDString("订单影像信息上传差旅报销单附件不存在关联的差旅报销单。", "ImageServiceHelper_5", "fi-er-business");
        }

        IFormView view = ErAIUtils.getView("er_tripreimbursebill");
        // The bill is opened in a view and model so AttachmentUtils can add the attachment through
        // the form layer.
        IDataModel model = ErAIUtils.getModel(view, reimbursebill.getLong("id"));

        String message;
        try {
            Map<String, String> result = AttachmentUtils.upload(view, model, planebill, isweb);
            message = result.get("message");
        } catch (Exception e) {
            // Any exception aborts with a message and leaves the plane order unmarked.
            log.info("订单：{}影像信息上传差旅报销单附件异常：{},{}", planebill.getString("ordernum"), reimbursebill.getString("billno"), e.getMessage());
            message = ResManager.loadKDString("订单影像信息上传差旅报销单附件异常。", "ImageServiceHelper_6", "fi-er-business");
            return message;
        }
        if (null == message || message.trim().isEmpty()) {
            // The order is reloaded by id before flagging isattachment, so the save works on
            // current data rather than the passed-in object.
            planebill = BusinessDataServiceHelper.loadSingle(planebill.getLong("id"), "er_planebill");
            if (null != planebill) {
                planebill.set("isattachment", "1");
                SaveServiceHelper.save(new DynamicObject[]{planebill});
            }
        }
        return message;
    }


    /**
     * 推送发票云
     *
     * @param planebill 订单
     * @return 影像信息
     */
    public static String syncImageToInvoiceCloud(DynamicObject planebill) {
        String message = "";
        // Unlike upload, this links the reimbursement bill by its bill number stored on the order
        // as reimbursenum.
        QFilter qFilter = new QFilter("billno", "=", planebill.getString("reimbursenum"));
        DynamicObject reimbursebill = QueryServiceHelper.queryOne("er_tripreimbursebill", "id,billno,creator,costcompany", new QFilter[]{qFilter});
        String ordernum = planebill.getString("ordernum");
        if (null == reimbursebill) {
            log.info("订单：{} 影像信息推送发票云订单不存在关联的差旅报销单。", ordernum);
            message = ResManager.loadKDString("订单影像信息推送发票云订单不存在关联的差旅报销单。", "ImageServiceHelper_7", "fi-er-business");
            return message;
        }
        String serialNo = "";
        try {
            //通过接口上传
            serialNo = ImageUtils.pushInvoiceCloud(planebill, reimbursebill.getLong("costcompany"), reimbursebill.getLong("id"));
        } catch (Exception e) {
            log.info("订单：{}影像信息推送发票云异常：{},{}", ordernum, reimbursebill.getString("billno"), e.getMessage());
            message = ResManager.loadKDString("订单影像信息推送发票云异常。", "ImageServiceHelper_8", "fi-er-business");
            return message;
        }
        IFormView view = ErAIUtils.getView("er_tripreimbursebill");
        IDataModel model = ErAIUtils.getModel(view, reimbursebill.getLong("id"));
        // A reload that finds no order skips the write-back and ends at the generic failure
        // message.
        planebill = BusinessDataServiceHelper.loadSingle(planebill.getLong("id"), "er_planebill");
        if (reimbursebill != null && planebill != null) {
            //影像成功后在差旅报销单赋值
            DynamicObjectCollection invoiceentries = model.getEntryEntity("invoiceentry");
            log.info("订单影像信息推送发票云serialno为：" + serialNo + "  --invoiceentrySize" + invoiceentries.size());
            //影像号为空,不回写
            if (StringUtils.isBlank(serialNo)) {
                message = ResManager.loadKDString("订单影像信息推送发票云后返回的发票序列号为空。", "ImageServiceHelper_9", "fi-er-business");
                return message;
            }
            //需要考虑重复推送或重复影像
            for (DynamicObject invoiceentry : invoiceentries) {
                //根据发票号,订单号和订单来源回写影像号
                if (StringUtils.equals(invoiceentry.getString("invoiceno"), planebill.getString("ticketnum")) || (StringUtils.equals(invoiceentry.getString("invoiceordernum"), ordernum) && StringUtils.equals(invoiceentry.getString("ordertype"), planebill.getString("ordertype")))) {
                    invoiceentry.set("serialno", serialNo);
                    //有空影像号
                    boolean isallUpload = invoiceentries.stream().anyMatch(v -> StringUtils.isBlank(v.getString("serialno")));
                    //影像全部完成记录当前时间
                    if (!isallUpload) {
                        model.setValue("receiveimagetime", new Date());
                    }
                    //分摊信息行
                    Long pkValue = ErCommonUtils.getPk(invoiceentry.getPkValue());
                    // isCreate is true when every allocation row points at this invoice row,
                    // including when there are none. Example: rows pointing at invoice rows 11 and
                    // 12 while the current row is 12 give false, so a new allocation row for 12 is
                    // added.
                    boolean isCreate = model.getDataEntity(true).getDynamicObjectCollection("invoiceitementry").stream().allMatch(v -> StringUtils.equals(v.getString("invoiceheadentryid"), pkValue.toString()));
                    //存在其他发票的分摊行
                    if (!isCreate) {
                        //分摊行
                        int index = model.createNewEntryRow("invoiceitementry");
                        model.setValue("invoiceheadentryid", invoiceentry.getPkValue(), index);
                    }
                }
            }
            // The save goes through the save operation, so its validations apply, unlike the
            // direct SaveServiceHelper saves used on the order.
            OperationResult save = OperationServiceHelper.executeOperate("save", "er_tripreimbursebill", new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
            // Success is signalled by returning null, and only when the bill saved and had at
            // least one invoice row; a saved bill with no invoice rows falls through to the
            // generic message.
            if (save.isSuccess() && invoiceentries.size() > 0) {
                //回写成功,更新差旅订单是否上传影像
                planebill.set("ispushinvoicecloud", "1");
                SaveServiceHelper.save(new DynamicObject[]{planebill});
                return null;
            } else if (!save.isSuccess()) {
                log.error("订单：{}影像信息推送发票云异常，保存失败" + model.getValue("billno") + save.getMessage());
                message = ResManager.loadKDString("订单影像信息已推送至发票云，但差旅报销单保存失败。", "ImageServiceHelper_10", "fi-er-business");
                return message;
            }
        }
        // Reached when the order reload failed or the save succeeded with no invoice rows.
        log.info("订单：{}影像信息推送发票云异常，订单或报销单不存在{}", ordernum, reimbursebill.getString("billno"));
        message = ResManager.loadKDString("订单影像信息推送发票云异常。", "ImageServiceHelper_8", "fi-er-business");
        return message;
    }
}

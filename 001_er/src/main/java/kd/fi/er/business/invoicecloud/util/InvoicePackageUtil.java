/*
 * Tracks, in the page cache, whether a form was opened to import invoices through the package
 * flow, and fills a new bill's header fields from the show parameters. needDoImportInvoice returns
 * true only when no PACKAGE_IMPORT flag is cached and the PACKAGE_SIGN custom parameter names this
 * plugin's class; it then writes the flag and the click sign through setPackageSign.
 * checkPackageSign reads the flag, and clearPackageSign removes both keys. The flag is written
 * through the view's page cache, while the checks and the clearing use the plugin's page cache.
 */
package kd.fi.er.business.invoicecloud.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class InvoicePackageUtil {
    private static final Log logger = LogFactory.getLog(InvoicePackageUtil.class);

    /**
     * 判断是否需要执行套打导入发票标识
     */
    public static boolean needDoImportInvoice(AbstractFormPlugin plugin){
        // A null or empty cached value means the import has not been marked yet for this page.
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        if (StringUtils.isEmpty(sign) && isFromPackageImport(plugin)) {
            setPackageSign(plugin);
            return true;
        }else{
            return false;
        }
    }

    /**
     * 是否来源发票套打新单执行导入
     */
    public static boolean isFromPackageImport(AbstractFormPlugin plugin) {
        IFormView formView = plugin.getView();
        String pluginSign = (String)formView.getFormShowParameter().getCustomParam("PACKAGE_SIGN");
        String className = plugin.getClass().getName();
        // The match is case-insensitive against the plugin's full class name, so PACKAGE_SIGN
        // "kd.fi.er.A" matches a plugin class named kd.fi.er.a. A missing parameter gives false.
        if (StringUtils.isNotEmpty(pluginSign) && StringUtils.equalsIgnoreCase(pluginSign,className)) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * 标记套打导入发票标识
     */
    public static void setPackageSign(AbstractFormPlugin plugin) {
        if(isFromPackageImport(plugin)){
            String clickSign = (String)plugin.getView().getFormShowParameter().getCustomParam("PACKAGE_CLICK_SIGN");
            // The click sign is stored next to the flag and may be null if the caller did not pass
            // PACKAGE_CLICK_SIGN; clearPackageSign removes both keys together.
            plugin.getView().getPageCache().put("PACKAGE_IMPORT","PACKAGE_IMPORT");
            plugin.getView().getPageCache().put("package_clickKey",clickSign);
        }
    }

    /**
     * 判断是否是发票套打导入数据标记
     */
    public static boolean checkPackageSign(AbstractFormPlugin plugin){
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        if(StringUtils.isEmpty(sign)){
            return false;
        }
        return true;
    }

    /**
     * 清理发票套打导入标记
     */
    public static void clearPackageSign(AbstractFormPlugin plugin){
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        // Both keys are removed only when the flag is present, so a lone package_clickKey entry is
        // left untouched.
        if(StringUtils.isNotEmpty(sign)){
            plugin.getPageCache().remove("PACKAGE_IMPORT");
            plugin.getPageCache().remove("package_clickKey");
        }
    }


    /**
     * 初始化发票套打自动生成报销单数据
     */
    public static void initPackageFormData(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        FormShowParameter showParameter = view.getFormShowParameter();
        Object fromAiReimburse = showParameter.getCustomParam("fromAiReimburse");
        // The parameter must be the String "true"; a Boolean true fails the equals test and falls
        // into the package branch.
        if (fromAiReimburse != null && "true".equals(fromAiReimburse)) {
            //来源于智能报销
            List<String> headFields = Arrays.asList("applier", "costdept", "org", "company", "costcompany", "currency");
            for (String field : headFields) {
                // Raw parameter values are copied under the same field names, with no id
                // extraction.
                model.setValue(field, showParameter.getCustomParam(field));
            }
        }else{
            // Each package_* parameter must be present as a JSONObject holding "id"; a missing one
            // throws NullPointerException at getLong, and a value of another type fails the cast.
            JSONObject applier = (JSONObject)showParameter.getCustomParam("package_applier");
            JSONObject org = (JSONObject)showParameter.getCustomParam("package_org");
            JSONObject company = (JSONObject)showParameter.getCustomParam("package_company");
            JSONObject costCompany = (JSONObject)showParameter.getCustomParam("package_costCompany");
            JSONObject currency = (JSONObject)showParameter.getCustomParam("package_currency");
            model.setValue("applier",applier.getLong("id"));
            // Both costdept and org take their id from package_org.
            model.setValue("costdept",org.getLong("id"));
            model.setValue("org",org.getLong("id"));
            model.setValue("company",company.getLong("id"));
            model.setValue("costcompany",costCompany.getLong("id"));
            model.setValue("currency",currency.getLong("id"));
        }
    }

    /**
     * 构建用户录入数据
     */
    public static Map<String, Object> createNewData(Map<String, Object> customParams) {
        Map<String, Object> newData = new HashMap<>();
        for (Map.Entry<String, Object> objectEntry : customParams.entrySet()) {
            String key = objectEntry.getKey();
            // Keeps only the prefixed keys: "quickreim_amount" becomes "amount". Because replace
            // removes every occurrence, "quickreim_quickreim_x" becomes "x".
            if (key.startsWith("quickreim_")) {
                String newKey =  key.replace("quickreim_", "");
                newData.put(newKey,objectEntry.getValue());
            }
        }
        return newData;
    }
}

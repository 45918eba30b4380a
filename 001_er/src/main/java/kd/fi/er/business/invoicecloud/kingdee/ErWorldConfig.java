/*
 * Reads the enabled er_worldconfig records for a cost-bearing company and turns them into
 * WorldConfigBo objects. getConfigs builds the query from the base-data filter for that company
 * plus enable = true and loads through the cache. hasConfig and getConfigBOs both call it, and
 * getConfigBO picks a single winner from the list that getConfigBOs returns. The CONFIG_ constants
 * name fields of that entity.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 全球版发票验真配置
 *
 * 表格字段定义
 * @see kd.fi.er.business.invoicecloud.kingdee.model.WorldConfigBo
 */
public class ErWorldConfig {

    // 全球版发票验真配置实体id
    public static final String CONFIG_ENTITY_NAME = "er_worldconfig";

    // 开启预提缺代/缺服务控制
    public static final String CONFIG_WITHHOLDINGTAX = "withholdingtax";
    // 发票验真不允许目的国非中国费用进待抵扣
    public static final String CONFIG_CHECKWITHHOLDINGTAX = "checkwithholdingtax";
    // 预提此项金额以上不允许计提代缴税费
    public static final String CONFIG_CALWITHHOLDINGTAX = "calwithholdingtax";
    // 计提代缴税费类型
    public static final String CONFIG_CALWITHHOLDINGTAX_TYPE = "calwithholdingtaxtype";
    // 预提代扣代缴分录
    public static final String CONFIG_WITHHOLDINGTAXDETAIL = "withholdingtaxdetail";


    /**
     * 是否存在配置
     */
    public static boolean hasConfig(Long costCompanyId) {
        // Runs the full cached query on each call; the result is true only when at least one
        // enabled record passes the filter.
        return MapUtils.isNotEmpty(getConfigs(costCompanyId));
    }

    /**
     * 根据费用承担公司获取配置，考虑权限
     */
    public static Map<Object, DynamicObject> getConfigs(Long costCompanyId) {
        // 根据费用承担公司获取配置
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ErWorldConfig.CONFIG_ENTITY_NAME, costCompanyId);
        QFilter enableQFilter = new QFilter("enable", QCP.equals, true);
        return BusinessDataServiceHelper.loadFromCache(ErWorldConfig.CONFIG_ENTITY_NAME,
                new QFilter[] {baseDataFilter, enableQFilter});
    }


    /**
     * Maps each loaded record to a WorldConfigBo, casting the map key to Long for the id and
     * taking createOrgId from the createorg reference; an empty or absent map yields a new empty
     * list rather than null.
     */
    public static List<WorldConfigBo> getConfigBOs(Long costCompanyId) {
        Map<Object, DynamicObject> configs = getConfigs(costCompanyId);
        if (MapUtils.isEmpty(configs)) {
            return new ArrayList<>();
        }
        List<WorldConfigBo> list = new ArrayList<>(configs.size());
        for (Map.Entry<Object, DynamicObject> configEntry : configs.entrySet()) {
            Long id = (Long) configEntry.getKey();
            DynamicObject configObj = configEntry.getValue();
            String number = configObj.getString("number");
            String name = configObj.getString("name");
            DynamicObject createOrg = configObj.getDynamicObject("createorg");
            Long createOrgId = (Long) createOrg.getPkValue();
            Date modifyTime = configObj.getDate("modifytime");
            String ctrlStrategy = configObj.getString("ctrlstrategy");
            String withholdingTax = configObj.getString("withholdingtax");
            String checkWithholdingTax = configObj.getString("checkwithholdingtax");
            String calWithholdingTax = configObj.getString("calwithholdingtax");
            String calWithholdingTaxType = configObj.getString("calwithholdingtaxtype");
            String withholdingTaxDetail = configObj.getString("withholdingtaxdetail");

            WorldConfigBo worldConfigBo = new WorldConfigBo(id, number, name, createOrgId, modifyTime, ctrlStrategy,
                    withholdingTax, checkWithholdingTax, calWithholdingTax, calWithholdingTaxType, withholdingTaxDetail);

            list.add(worldConfigBo);
        }
        return list;
    }

    /**
     * 同一个费用承担公司下，可能有多个版本，获取当前生效的版本
     * 1.等于费用承担公司
     * 2.申请的费用承担公司
     * 3.优先取选中集团所得配置（最后一级是集团，就取集团）
     * 4.取最新修改
     */
    public static WorldConfigBo getConfigBO(Long costCompanyId) {
        // Null when nothing is configured; otherwise the list is non-empty, so the get after
        // findFirst below always finds a value.
        List<WorldConfigBo> configBOs = getConfigBOs(costCompanyId);
        if (CollectionUtils.isEmpty(configBOs)) {
            return null;
        }
        // Sorts so the first element wins: a config whose creating org equals costCompanyId comes
        // first, then one whose ctrlstrategy is "7", then the latest modify time, with a missing
        // time placed after any present one. Example: two configs from other orgs, neither with
        // strategy "7", modified at t1 earlier than t2: dateCompare(t2, t1) is positive, so the t2
        // config sorts first.
        WorldConfigBo worldConfigBo = configBOs.stream().sorted((c1, c2) -> {
            // 1.等于申请的费用承担公司
            if (Objects.equals(costCompanyId, c1.getCreateOrgId()) && !Objects.equals(costCompanyId, c2.getCreateOrgId())) {
                return -1;
            }
            if (Objects.equals(costCompanyId, c2.getCreateOrgId()) && !Objects.equals(costCompanyId, c1.getCreateOrgId())) {
                return 1;
            }
            // 2.考虑集团
            if (StringUtils.equals("7", c1.getCtrlStrategy()) && !StringUtils.equals("7", c2.getCtrlStrategy())) {
                return -1;
            }
            if (StringUtils.equals("7", c2.getCtrlStrategy()) && !StringUtils.equals("7", c1.getCtrlStrategy())) {
                return 1;
            }
            return dateCompare(c2.getModifyTime(), c1.getModifyTime());
        }).findFirst().get();
        return worldConfigBo;
    }

    /**
     * Orders a null date before a non-null one and two nulls as equal; the caller passes its dates
     * swapped so that the sort runs newest first.
     */
    private static int dateCompare(Date d1, Date d2) {
        if (d1 == null && d2 == null) {
            return 0;
        }
        if (d1 == null) {
            return -1;
        }
        if (d2 == null) {
            return 1;
        }
        return d1.compareTo(d2);
    }

}

/*
 * F7 listener for project fields, holding a user and a company fixed at construction. The static
 * beforeProjectF7Select can also be called directly with other values.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 项目F7过滤：按公司的基础资料范围；公司启用“项目按用户过滤”参数时，只列该用户创建的项目。
 */
public class BeforeProjectF7SelectListener implements BeforeF7SelectListener {

    private static final String PROJECT_ENTITY = "bd_project";

    private final Long userId;
    private final Long companyId;

    public BeforeProjectF7SelectListener(Long userId, Long companyId) {
        this.userId = userId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        beforeProjectF7Select(event, companyId, userId);
    }

    public static void beforeProjectF7Select(BeforeF7SelectEvent event, Long companyId, Long userId) {
        // With no company, no filter is added at all, including the user filter, so the project
        // list stays unrestricted.
        if (companyId == null) {
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(PROJECT_ENTITY, companyId);
        // The base data range filter is added only when the helper returns one.
        if (baseDataFilter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        }
        // The creator filter needs both a user and the company's project-by-user parameter turned
        // on.
        if (userId != null && SystemParamterUtil.isQfilterProjectByUser(companyId)) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("creator", "=", userId));
        }
    }
}

/*
 * Before the finance-organization selector opens, limits its list to the org tree built from the
 * organizations the user has permission on, including all sub-orgs, and turns off multi-select.
 * The permitted org IDs are read from the page cache key "hasPermOrgs" when present, otherwise
 * fetched through TripBoardsUtil. This listener reads that cache entry but never writes it.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 过滤本人申请组织
 */
public class BeforeFinanceOrgF7SelectListener implements BeforeF7SelectListener {
    IPageCache pageCache;
    public BeforeFinanceOrgF7SelectListener(IPageCache pageCache){
        this.pageCache = pageCache;
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<Long> hasPermOrgs;
        // A missing or empty cache entry triggers the fetch; a cached value such as "101#205"
        // parses to [101, 205], and any non-numeric part throws NumberFormatException.
        if (StringUtils.isEmpty(pageCache.get("hasPermOrgs"))) {
            hasPermOrgs = TripBoardsUtil.getHasPermOrgResult();
        } else {
            String permOrgs = pageCache.get("hasPermOrgs");
            String[] split = permOrgs.split("#");
            hasPermOrgs = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
        }
        // 构建树
        Set<Long> rangIds = TripBoardsUtil.buildOrgTree(hasPermOrgs);
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.setCustomParam("range", rangIds);
        formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        // Single selection is forced only when the selector is shown as a list.
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            listShowParameter.setMultiSelect(Boolean.FALSE);
        }

    }
}

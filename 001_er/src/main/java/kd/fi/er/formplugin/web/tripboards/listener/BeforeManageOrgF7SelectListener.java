/*
 * Before the manager-board organization selector opens, limits it to the tree under the
 * departments the current user is in charge of, falling back to the current organization. The
 * resolved IDs are cached under "hasInChargePermOrgs", so only the first open loads the user
 * record. Each open also recomputes the root org and stores it under "rootOrgId" before the
 * selector range is set.
 */
package kd.fi.er.formplugin.web.tripboards.listener;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: 过滤直属主管看板组织
 */
public class BeforeManageOrgF7SelectListener implements BeforeF7SelectListener {
	
	IPageCache pageCache;
	public BeforeManageOrgF7SelectListener(IPageCache pageCache){
		this.pageCache = pageCache;
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		List<Long> hasPermOrgs;
		if (StringUtils.isEmpty(pageCache.get("hasInChargePermOrgs"))) {
			hasPermOrgs=new ArrayList<>(16);
			long currUserId = RequestContext.get().getCurrUserId();
			Map<Object, DynamicObject> userDataMap =
					BusinessDataServiceHelper.loadFromCache("bos_user",
			                  "entryentity,entryentity.dpt,entryentity.isincharge",
			                  new QFilter[] { new QFilter("id", "=", currUserId) });
			DynamicObject currUser = userDataMap.get(currUserId);
			// A user not found by ID falls back to the current request organization.
			if(currUser==null){
				hasPermOrgs.add(RequestContext.get().getOrgId());
			}else {
				DynamicObjectCollection entryentity = currUser.getDynamicObjectCollection("entryentity");
				// Only department entries flagged isincharge count; their department primary keys
				// become the permitted IDs.
				List<Long> inChargeDpts = entryentity.stream()
						.filter(obj -> obj.getBoolean("isincharge"))
						.map(obj -> ErCommonUtils.getPk(obj.get("dpt")))
						.collect(Collectors.toList());
				if(inChargeDpts.isEmpty()){
					hasPermOrgs.add(RequestContext.get().getOrgId());
				}else {
					hasPermOrgs.addAll(inChargeDpts);

				}
			}
			//设置进页面
			pageCache.put("hasInChargePermOrgs", StringUtils.join(hasPermOrgs, "#"));
		}else {
			String permOrgs = pageCache.get("hasInChargePermOrgs");
			String[] split = permOrgs.split("#");
			hasPermOrgs = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());

		}
		//设置页面组织
		setPageOrg(hasPermOrgs);
		// 构建树
		Set<Long> rangIds = TripBoardsUtil.buildOrgTree(hasPermOrgs);
		FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
		formShowParameter.setCustomParam("range", rangIds);
		formShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
		if (formShowParameter instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
			listShowParameter.setMultiSelect(Boolean.FALSE);
		}
		
	}

	/**
	 * Queries orgs in chunks of 200 and merges the results: 450 IDs go as 200, 200 and 50. The
	 * root ID is taken from the merged map and stored as a string.
	 */
	private void setPageOrg(List<Long> hasPermOrgs) {
		int tmpSize = 200;
		Map<Object, DynamicObject> allOrgMap = Maps.newHashMapWithExpectedSize(hasPermOrgs.size());
		if (hasPermOrgs.size() > tmpSize) {
			List<List<Long>> partition = Lists.partition(hasPermOrgs, tmpSize);
			for (List<Long> orgIds : partition) {
				allOrgMap.putAll(TripBoardsUtil.query(orgIds));
			}
		} else {
			allOrgMap = TripBoardsUtil.query(hasPermOrgs);
		}
		long rootOgrId = TripBoardsUtil.getRootOgrId(allOrgMap);
		pageCache.put("rootOrgId",String.valueOf(rootOgrId));

	}
}

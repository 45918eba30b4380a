/*
 * Holds a recommended plan for one session and bill, keyed by fid, and rebuilds its ordered list
 * of agent entries from the er_agent_recommendplan record whenever the list is read. getEntryList
 * replaces the cached list with the stored rows sorted by seq. isAllDone only inspects whatever
 * list was last loaded. Title and the confirmation flag are plain fields that callers set.
 */
package kd.fi.er.business.ai.agent.bean;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class RecommendPlanBean implements Serializable {
    private Long fid;
    private String sessionId;
    private final String schemetype;
    private Long billId;
    private List<Entry> entryList;
    private String title;
    private Boolean needConfirm;

    /**
     * Reads the field directly and triggers no reload. It returns false while no list has been
     * loaded. An empty list gives true, because allMatch holds when there are no elements.
     */
    public boolean isAllDone() {
        return entryList != null && entryList.stream().allMatch(entry -> "1".equals(entry.entrystatus));
    }

    public RecommendPlanBean(Long fid, String sessionId, String schemetype, Long billId) {
        this.fid = fid;
        this.sessionId = sessionId;
        this.schemetype = schemetype;
        this.billId = billId;
    }

    public Long getFid() {
        return fid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSchemetype() {
        return schemetype;
    }

    public Long getBillId() {
        return billId;
    }


    /**
     * Every call queries the database. If no record exists for fid, the previous list is returned,
     * or a new empty one if there was none. Rows are sorted by seq ascending, so seq 3,1,2 comes
     * back in the order 1,2,3. Each Entry's agentvalue is taken from the agentvalue_tag column.
     */
    public List<Entry> getEntryList() {
        if (entryList == null) {
            entryList = Lists.newArrayListWithExpectedSize(10);
        }
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(this.getFid(), "er_agent_recommendplan",
                "id,entryentity.seq,entryentity.agentnumber,entryentity.agentvalue_tag,entryentity.entrystatus");
        if (rec != null) {
            entryList = rec.getDynamicObjectCollection("entryentity").stream().sorted(Comparator.comparingInt(entry -> entry.getInt("seq")))
                    .map(entry -> new RecommendPlanBean.Entry(
                            entry.getString("agentnumber"), entry.getString("agentvalue_tag"), entry.getString("entrystatus")
                    )).collect(Collectors.toList());
        }
        return entryList;
    }

    /**
     * One plan row: the agent number, its stored value, and a status string that isAllDone
     * compares with "1".
     */
    public static class Entry implements Serializable {
        private String agentnumber;
        private String agentvalue;
        private String entrystatus;

        public Entry(String agentnumber, String agentvalue, String entrystatus) {
            this.agentnumber = agentnumber;
            this.agentvalue = agentvalue;
            this.entrystatus = entrystatus;
        }

        public String getAgentvalue() {
            return agentvalue;
        }

        public String getEntrystatus() {
            return entrystatus;
        }

        public String getAgentnumber() {
            return agentnumber;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getNeedConfirm() {
        return needConfirm;
    }

    public void setNeedConfirm(Boolean needConfirm) {
        this.needConfirm = needConfirm;
    }
}

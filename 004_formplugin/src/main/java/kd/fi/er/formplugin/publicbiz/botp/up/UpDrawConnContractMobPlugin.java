/*
 * Mobile picker for linking bills to a contract bill. When opened from a contract bill, it limits
 * the list to rows with detailtype biztype_applybill and billstatus E or F that involve the
 * parent's applier. It then preselects rows whose bill numbers already sit in the parent's
 * contractrelation entries. Confirm clears the parent's links and contractsconn text, returns the
 * selected rows and closes; cancel just closes, and search text adds a like filter on
 * contractcode.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class UpDrawConnContractMobPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, RowClickEventListener {
    /**
     * Key of the bill list control, which is also registered for clicks.
     */
    private static final String entry = "billlistap";

    private static Log logger = LogFactory.getLog(UpDrawConnContractMobPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        IFormView parentView = this.getView().getParentView();

        if (parentView == null) {
            return;
        }
        if(ErEntityTypeUtils.isContractBill(parentView.getEntityId())){
            QFilter selectedEntryQfilter = new QFilter("detailtype", QCP.equals, "biztype_applybill")
                    .and("billstatus",QCP.in,new Object[]{"E","F"});
            // The parent must have an applier set, because its primary key is read directly.
            DynamicObject applier = (DynamicObject) parentView.getModel().getValue("applier");
            // Rows match when the applier's id is in the projectower multi-select base data or
            // equals the applier field; this OR group is then ANDed with the type and status
            // filter.
            QFilter userF = new QFilter("projectower.FBASEDATAID_id", QCP.in, applier.getPkValue());
            userF.or("applier", QCP.equals, applier.getPkValue());
            selectedEntryQfilter.and(userF);
            BillList billList = this.getControl(entry);
            billList.setFilter(selectedEntryQfilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the ones tested in beforeClick and click.
        this.addClickListeners("cancel","confrim",entry);
        MobileSearch mobileSearch  = this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList list = this.getControl(entry);
        IFormView pView = this.getView().getParentView();
        List<Integer> selectIndex = new ArrayList<>();
        DynamicObjectCollection existConn = pView.getModel().getEntryEntity("contractrelation");
        ListSelectedRowCollection allRows = list.getCurrentListAllRowCollection();
        // Nothing is preselected when the parent has no contractrelation entries or the list has
        // no rows.
        if(existConn == null || allRows == null){
            return;
        }
        // Rows are matched to existing links by bill number. For example, if contractrelation
        // holds basedatabillno X1 and the list shows X1 at row key 3, row 3 is selected.
        List<String> existNos = existConn.stream().map(conn-> (String)conn.get("basedatabillno")).collect(Collectors.toList());
        for (ListSelectedRow row : allRows) {
            int index = row.getRowKey();
            String billNo = row.getBillNo();
            if(existNos.contains(billNo)){
                selectIndex.add(index);
            }
        }
        int[] indexes = selectIndex.stream().mapToInt(Integer::valueOf).toArray();
        list.selectRows(indexes);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        // 获取被点击控件的key
        String key = control.getKey();
        if(key.equals("confrim")){
            IFormView pView = this.getView().getParentView();
            if(pView != null){
                // beforeClick runs before click, so the parent's existing links are removed before
                // click returns the new selection; confirming with no rows selected leaves the
                // parent with no links.
                pView.getModel().deleteEntryData("contractrelation");
                pView.getModel().setValue("contractsconn","");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control menuItem = (Control) evt.getSource();
        String key = menuItem.getKey();

        switch(key){
            case "confrim":
                BillList list = this.getControl(entry);
                ListSelectedRowCollection selectedRows = list.getSelectedRows();

                IFormView pView = this.getView().getParentView();

                // The selected rows are returned to the parent, and the parent view's pending
                // actions are sent before this view closes.
                this.getView().returnDataToParent(selectedRows);
                this.getView().sendFormAction(pView);
                this.getView().close();
                break;
            case"cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String serch = mobileSearchTextChangeEvent.getText();
        BillList billList = this.getControl(entry);
        String searchFile = "contractcode";
        // 构建关联合同单搜索条件
        if (StringUtils.isBlank(serch)) {
            billList.refreshData();
        } else {
            // Each non-blank search adds another like filter to the list's existing query filters,
            // matching contractcode anywhere; a blank search only refreshes.
            billList.getQueryFilterParameter().getQFilters().add(new QFilter(searchFile, QCP.like, "%" + serch + "%"));
            billList.refreshData();
        }
    }

}

/*
 * Carries workflow context between mobile pages and, on a page opened from a workflow task,
 * unlocks the fields that the task's node allows to be edited. The first setWorkFlowParams reads
 * the context from the current view's show parameter into a map for the next page. The second
 * copies it on from an incoming map only when that map marks a workflow page. setWorkFlowEditView
 * then reads the same three keys: workflow_settings, taskid and pcShow. All methods are static and
 * share only the two constant strings.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 移动端点击审批流其他页签（非初始单据），展示审批可编辑字段
 */
public class ErMobWorkFlowOtherViewEditUtils {

    /**
     * Name of the show-parameter entry read as the setting; its value is stored under
     * workflow_settings.
     */
    private static String workflow_key = "Trip_card_hiding_and_modification_settings";
    private static String workflow_value = "workflow";

    /**
     * Copies the values as they are, nulls included, so a page opened without them passes nulls
     * on.
     */
    public static void setWorkFlowParams(Map<String, Object> customParam, IFormView view) {
        customParam.put("workflow_settings", view.getFormShowParameter().getCustomParam(workflow_key));
        customParam.put("taskid", view.getFormShowParameter().getCustomParam("taskid"));
        customParam.put("pcShow", view.getFormShowParameter().getCustomParam("pcShow"));
    }

    public static void setWorkFlowParams(Map<String, Object> mapCustomParam, Map<String, Object> mapCustomParams) {
        // A missing setting compares as empty, so nothing is copied unless the setting equals
        // workflow; taskid must then be a Long.
        String workflow_settings = mapCustomParams.get("workflow_settings") == null ? "" : String.valueOf(mapCustomParams.get("workflow_settings"));
        if (StringUtils.equals(workflow_value, workflow_settings)) {
            Long taskid = (Long) mapCustomParams.get("taskid");
            mapCustomParam.put("workflow_settings", workflow_settings);
            mapCustomParam.put("taskid", taskid);
            mapCustomParam.put("pcShow", mapCustomParams.get("pcShow"));
        }
    }

    /**
     * 按工作流节点配置的可编辑字段，放开页面上对应字段的编辑；
     * billType 决定处理哪个分录及哪组保存按钮
     */
    public static void setWorkFlowEditView(IFormView view, Map<String, Object> customParams, IDataModel model, int billType) {
        //如果配置了工作流设置则证明打开的页面为工作流页面，需要根据工作流配置放开可编辑字段
        String workflow_settings = customParams.get("workflow_settings") == null ? "" : String.valueOf(customParams.get("workflow_settings"));
        if (StringUtils.equals(workflow_value, workflow_settings)) {
            Long taskid = (Long) customParams.get("taskid");
            // pcShow must be a Boolean here: true asks for the PC field rules, false for the
            // mobile ones.
            String showType = (boolean) customParams.get("pcShow") ? "pc" : "mobile";
            //查询节点下的字段权限
            List<Map<String, String>> auditAllowModifiedFields = WorkflowServiceHelper.getAuditAllowModifiedFields(taskid, showType);
            // Only the first rule map is used. Its keys hold comma-separated field paths such as
            // tripentry.a,tripentry.b, and split keeps the paths of the key the loop reaches last.
            if (auditAllowModifiedFields.size() > 0) {
                Map<String, String> modifiedFieldsMap = auditAllowModifiedFields.get(0);
                String[] split = new String[]{};
                for (String s : modifiedFieldsMap.keySet()) {
                    split = s.split(",");
                }
                Boolean isModify = false;
                Map<String, Object> prop = new HashMap<>();
                // The same metadata map is applied to every unlocked field and, at the end, to the
                // save controls.
                prop.put("l", 0);
                prop.put("vi", 63);
                for (String s : split) {
                    // billType picks the entry prefix: 1 handles expenseentryentity fields through
                    // metadata, 2 handles tripentry fields by enabling and showing them, 3 and 4
                    // handle both tripentry and entryentity, and 5 handles entryentity only. A
                    // field changes only when the model has the property and, except for type 2,
                    // the view has the control. For example, tripentry.from with billType 2 makes
                    // from enabled and visible.
                    if (billType == 1) {
                        if (s.contains("expenseentryentity")) {
                            String fildkey = s.replace("expenseentryentity.", "");
                            if (model.getProperty(fildkey) != null && view.getControl(fildkey) != null) {
                                view.updateControlMetadata(fildkey, prop);
                                isModify = true;
                            }
                        }
                    } else if (billType == 2) {
                        if (s.contains("tripentry")) {
                            String fildkey = s.replace("tripentry.", "");
                            if (model.getProperty(fildkey) != null) {
                                view.setEnable(true, new String[]{fildkey});
                                view.setVisible(true, new String[]{fildkey});
                                isModify = true;
                            }
                        }
                    } else if (billType == 3 || billType == 4) {
                        //行程分录可编辑字段
                        if (s.contains("tripentry")) {
                            String fildkey = s.replace("tripentry.", "");
                            if (model.getProperty(fildkey) != null && view.getControl(fildkey) != null) {
                                view.updateControlMetadata(fildkey, prop);
                                view.setEnable(true, new String[]{fildkey});
                                view.setVisible(true, new String[]{fildkey});
                                isModify = true;
                            }
                        }
                        //费用明细可编辑字段
                        if (s.contains("entryentity")) {
                            String fildkey = s.replace("entryentity.", "");
                            if (model.getProperty(fildkey) != null && view.getControl(fildkey) != null) {
                                if (view.getControl(fildkey) != null) {
                                    view.updateControlMetadata(fildkey, prop);
                                }
                                isModify = true;
                            }
                        }
                    } else if (billType == 5) {
                        //费用明细可编辑字段
                        if (s.contains("entryentity")) {
                            String fildkey = s.replace("entryentity.", "");
                            if (model.getProperty(fildkey) != null && view.getControl(fildkey) != null) {
                                view.updateControlMetadata(fildkey, prop);
                                isModify = true;
                            }
                        }
                    }
                }
                // Save controls are opened only when at least one field changed, so a node without
                // matching fields leaves the toolbar as it was.
                if (isModify) {
                    if (billType == 1 || billType == 4 || billType == 5) {
                        view.updateControlMetadata("mtoolbarap", prop);
                        view.updateControlMetadata("btn_save", prop);
                    } else if (billType == 2) {
                        //显示确定和取消按钮
                        view.setVisible(true, new String[]{"btnok", "btncancel"});
                    } else if (billType == 3) {
                        view.updateControlMetadata("toolbar", prop);
                        view.updateControlMetadata("bar_save", prop);
                    }
                }
            }
        }
    }
}

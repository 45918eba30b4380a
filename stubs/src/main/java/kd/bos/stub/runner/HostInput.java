// Stand-in for the host platform: puts the host data of the runner's input that lives outside the store (files and
// attachment panels, workflow records, the current user's permissions) where the stand-in's services read it.
package kd.bos.stub.runner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;

final class HostInput {
    private HostInput() {
    }

    /** Forgets what earlier runs put there. */
    static void clear() {
        FileServiceFactory.clear();
        AttachmentServiceHelper.clear();
        WorkflowServiceHelper.clear();
        PermissionServiceHelper.grant(false, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * "files": {path: text content}; "attachments": [{"entity", "bill" (its id), "panel" (default "attachmentpanel"),
     * "rows": [{"id", "name", "url", ...}]}]; "workflow": {bill id: {"nodes": [{"currentNodeName", "participantName"}],
     * "records": [{...}]}}; "permissions": {"orgs": [ids] or "all", "view": [entity numbers]}.
     */
    @SuppressWarnings("unchecked")
    static void load(JSONObject in) {
        JSONObject files = in.getJSONObject("files");
        for (String path : files == null ? new ArrayList<String>() : files.keySet()) {
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                    new ByteArrayInputStream(files.getString(path).getBytes(StandardCharsets.UTF_8))));
        }
        JSONArray panels = in.getJSONArray("attachments");
        for (int i = 0; panels != null && i < panels.size(); i++) {
            JSONObject p = panels.getJSONObject(i);
            AttachmentServiceHelper.upload(p.getString("entity"), JsonData.value(p.get("bill")),
                    p.getString("panel") == null ? "attachmentpanel" : p.getString("panel"),
                    (List<Map<String, Object>>) JsonData.java(p.getJSONArray("rows")));
        }
        JSONObject workflow = in.getJSONObject("workflow");
        for (String bill : workflow == null ? new ArrayList<String>() : workflow.keySet()) {
            JSONObject w = workflow.getJSONObject(bill);
            List<BizProcessStatus> nodes = w.getJSONArray("nodes") == null ? null : w.getJSONArray("nodes").toJavaList(BizProcessStatus.class);
            WorkflowServiceHelper.putProcess(bill, nodes, (List<Map<String, Object>>) JsonData.java(w.getJSONArray("records")));
        }
        JSONObject perms = in.getJSONObject("permissions");
        if (perms != null) {
            boolean all = "all".equals(perms.get("orgs"));
            PermissionServiceHelper.grant(all, all || perms.getJSONArray("orgs") == null ? new ArrayList<>()
                    : perms.getJSONArray("orgs").toJavaList(Long.class), perms.getJSONArray("view") == null ? new ArrayList<>()
                    : perms.getJSONArray("view").toJavaList(String.class));
        }
    }
}

package kd.fi.er.formplugin.web.tripboards.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * One organisation of the trip boards' org tree with its child organisations. The tree is kept as
 * JSON (toJsonString) and read back with JSON.parseObject, so it has a no-argument constructor and
 * setters.
 */
public class TreeNode {

    private Long id;
    private String name;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children == null ? new ArrayList<>() : children;
    }

    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}

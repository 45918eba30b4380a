/*
 * Builds an organization tree from tuples and caches three tenant-keyed entries in Redis: the tree
 * JSON, a map from each node to all its descendants, and a map to its direct children.
 * initializeTree must run first, or getOrgTree throws and the child lookups return empty results.
 * The two child maps are also held in static fields shared by every tenant in the JVM and guarded
 * by the class lock. Each map carries a tenant id and a miss flag, so readers reload lazily from
 * Redis and reset when the tenant changes.
 */
package kd.fi.er.formplugin.web.tripboards.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.TreeNode;
import kd.fi.er.formplugin.web.tripboards.utils.OrgTreeBuilder;

public class OrgTreeService {
    private static final Log logger = LogFactory.getLog(OrgTreeService.class);
    private static final String ORG_TREE_KEY = "org_tree";
    private static final String ORG_CHILDREN_KEY = "org_children";
    private static final String ORG_DIRECT_CHILDREN_KEY = "org_direct_children";
    /**
     * These fields are static, so one copy serves all requests. The tenant-id fields record whose
     * data the maps hold, and the IsEmpty flags remember that Redis had no entry.
     */
    private static volatile Map<Long, List<Long>> childrenCacheMap;
    private static volatile Map<Long, List<Long>> directChildrenCacheMap;
    private static volatile Boolean childrenJsonIsEmpty = false;
    private static volatile Boolean directChildrenJsonIsEmpty = false;
    private static volatile String childrenCacheTenantId;
    private static volatile String directChildrenCacheTenantId;


    /**
     * 初始化组织树
     *
     */
    public static void initializeTree(List<ThreeTuple<Long, Long, String>> orgs) {

        OrgTreeBuilder treeBuilder = new OrgTreeBuilder();
        for (ThreeTuple<Long, Long, String> org : orgs) {
            treeBuilder.addOrg(org);
        }
        // 构建组织树
        TreeNode rootTreeNode = treeBuilder.buildTree(orgs);

        // The tree JSON is stored with an expiry argument of 7*24*60*60 = 604800, i.e. seven days
        // if counted in seconds. The tenant id is part of the key.
        String orgTreeJson = rootTreeNode.toJsonString();

        // 缓存构建好的树到 Redis
        CacheManager.getRedisCache().put(ORG_TREE_KEY + RequestContext.get().getTenantId(), orgTreeJson, 7 * 24 * 60 * 60);

        // 存储每个节点的所有下级节点到 Redis
        storeAllChildrenInRedis(rootTreeNode);
    }

    /**
     * 存储每个节点的所有下级节点到 Redis
     *
     * @param rootNode 根节点
     */
    private static void storeAllChildrenInRedis(TreeNode rootNode) {
        // Example: root 1 has child 2, and 2 has child 3. The full map becomes {2:[3], 1:[2,3]},
        // while the direct map becomes {2:[3], 1:[2]}.
        Map<Long, List<Long>> childrenMap = new HashMap<>();
        Map<Long, List<Long>> directChildrenMap = new HashMap<>();
        populateChildrenMap(rootNode, childrenMap, false);
        // 存储所有下级节点到 Redis
        CacheManager.getRedisCache().put(ORG_CHILDREN_KEY + RequestContext.get().getTenantId(), JSON.toJSONString(childrenMap, SerializerFeature.WriteClassName), 7 * 24 * 60 * 60);
        String tenantId = String.valueOf(RequestContext.get().getTenantId());
        // The map, tenant id and miss flag are published together under the class lock, so a
        // synchronized reader never sees one tenant's map labelled with another tenant's id.
        synchronized (OrgTreeService.class) {
            childrenCacheMap = childrenMap;
            childrenCacheTenantId = tenantId;
            childrenJsonIsEmpty = false;
        }
        populateChildrenMap(rootNode, directChildrenMap, true);
        CacheManager.getRedisCache().put(ORG_DIRECT_CHILDREN_KEY + RequestContext.get().getTenantId(), JSON.toJSONString(directChildrenMap, SerializerFeature.WriteClassName), 7 * 24 * 60 * 60);
        synchronized (OrgTreeService.class) {
            directChildrenCacheMap = directChildrenMap;
            directChildrenCacheTenantId = tenantId;
            directChildrenJsonIsEmpty = false;
        }
    }


    /**
     * Recursion runs depth-first. In full mode each child id is followed by the ids of its own
     * descendants, and that list is also returned upward to the parent.
     */
    private static List<Long> populateChildrenMap(TreeNode node, Map<Long, List<Long>> childrenMap, boolean isDirect) {
        List<Long> childIds = new ArrayList<>(16);
        for (TreeNode child : node.getChildren()) {
            childIds.add(child.getId());
            if (!isDirect) {
                childIds.addAll(populateChildrenMap(child, childrenMap, isDirect));
            } else {
                populateChildrenMap(child, childrenMap, isDirect);
            }
        }
        // Leaf nodes get no entry, so lookups for them fall back to the empty default in the
        // getters.
        if (!childIds.isEmpty()) {
            childrenMap.put(node.getId(), childIds);
        }
        return childIds;
    }

    public static TreeNode getOrgTree() {
        String orgTreeJson = (String) CacheManager.getRedisCache().get(ORG_TREE_KEY + RequestContext.get().getTenantId());
        if (orgTreeJson == null) {
            throw new IllegalStateException("org tree not initialize");
        }
        // The whole tree is read from Redis and parsed again on every call.
        return JSON.parseObject(orgTreeJson, TreeNode.class);
    }


    /**
     * Depth-first search that returns the first matching node, or null when no node in the subtree
     * matches.
     */
    private static TreeNode findNodeById(TreeNode node, Long orgId) {
        if (node.getId() == orgId) {
            return node;
        }
        for (TreeNode child : node.getChildren()) {
            TreeNode result = findNodeById(child, orgId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    // 获取指定节点的所有直接下级节点id
    public static Set<Long> getDirectChildrenIds(Long orgId) {
        String tenantId = String.valueOf(RequestContext.get().getTenantId());
        synchronized (OrgTreeService.class) {
            // A request from another tenant drops the held map and the miss flag, so the next step
            // reloads from that tenant's Redis key.
            if (!tenantId.equals(directChildrenCacheTenantId)) {
                directChildrenCacheMap = null;
                directChildrenJsonIsEmpty = false;
                directChildrenCacheTenantId = tenantId;
            }
            // 从 Redis 获取数据
            if (directChildrenCacheMap == null && !directChildrenJsonIsEmpty) {
                // Redis is read only while no map is held and no miss has been recorded. Once
                // loaded, the map is served from memory until the tenant changes or initializeTree
                // replaces it.
                String childrenJson = (String) CacheManager.getRedisCache().get(ORG_DIRECT_CHILDREN_KEY + RequestContext.get().getTenantId());

                if (childrenJson == null) {
                    // After one miss, Redis is not read again until initializeTree or a call for
                    // another tenant clears the flag, so until then every call returns an empty set.
                    directChildrenJsonIsEmpty = true;
                    // 如果数据不存在，可能字符串存储的数据更新了，返回空列表
                    return new HashSet<>();
                }

                // 反序列化为 Map 对象
                directChildrenCacheMap = JSON.parseObject(childrenJson, HashMap.class);
            }
            // 使用缓存操作子节点 ID
            if (directChildrenCacheMap != null) {
                // 从缓存的 Map 中获取子节点 ID
                return new HashSet<>(directChildrenCacheMap.getOrDefault(orgId, new ArrayList<>()));
            }

            return new HashSet<>();
        }
    }


    // 获取指定节点的所有下级节点id
    public static List<Long> getAllChildIds(Long orgId) {
        String tenantId = String.valueOf(RequestContext.get().getTenantId());
        synchronized (OrgTreeService.class) {
            if (!tenantId.equals(childrenCacheTenantId)) {
                childrenCacheMap = null;
                childrenJsonIsEmpty = false;
                childrenCacheTenantId = tenantId;
            }
            // 从 Redis 获取数据
            if (childrenCacheMap == null && !childrenJsonIsEmpty) {
                String childrenJson = (String) CacheManager.getRedisCache().get(ORG_CHILDREN_KEY + RequestContext.get().getTenantId());

                if (childrenJson == null) {
                    // After one miss, Redis is not read again until initializeTree or a call for
                    // another tenant clears the flag, so until then every call returns an empty list.
                    childrenJsonIsEmpty = true;
                    // 如果数据不存在，可能字符串存储的数据更新了，返回空列表
                    return new ArrayList<>();
                }

                // 反序列化为 Map 对象
                childrenCacheMap = JSON.parseObject(childrenJson, HashMap.class);
            }
            // 使用缓存操作子节点 ID
            if (childrenCacheMap != null) {
                // 从缓存的 Map 中获取子节点 ID，返回副本以免调用方修改缓存
                return new ArrayList<>(childrenCacheMap.getOrDefault(orgId, new ArrayList<>()));
            }

            return new ArrayList<>();
        }
    }


    /**
     * Pre-order list that starts with the node's own id and then lists every descendant, reading
     * only the given tree and not the cached maps.
     */
    public static List<Long> collectAllIds(TreeNode node) {
        List<Long> ids = new ArrayList<>();
        ids.add(node.getId());
        for (TreeNode child : node.getChildren()) {
            ids.addAll(collectAllIds(child));
        }
        return ids;
    }


    /**
     * Throws IllegalStateException when no tree is cached for the tenant, and returns null when
     * the id is not found.
     */
    public static TreeNode getOrgNodeById(Long orgId) {
        TreeNode rootTreeNode = getOrgTree();
        return findNodeById(rootTreeNode, orgId);
    }

}

/*
 * Turns JSON sample messages into a field tree, builds nested request parameters from flat field
 * mappings, and flattens, filters and rebuilds JSON through dotted path keys. In these paths an
 * array position is its own segment, so "order.items.[2].name" names a field of the third item;
 * getZeroKey, getKey, getMaxIndex, getAddKey and getJkey rewrite those index segments. initJSON
 * walks a parsed map through innerSetNodeData, which recurses via jsonMapToApiTreeNode and
 * setDataFromList. compareTwoJson chains convertJsonToMap, compareTwoMaps and convertMapToJson.
 * Every method is static and keeps no state between calls, so each call works only on the maps and
 * nodes passed in.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JsonHelper {
    private static final Log logger = LogFactory.getLog(JsonHelper.class);



    /** 去字符串 */
    public static String s(Object obj) {
        // Normalizes a value to text. Null stays null, and a BigDecimal is written with
        // toPlainString without trimming, so 1E+3 gives "1000". Any other value is trimmed and
        // blank text maps to null, so "  " and "" both give null.
        if (obj == null) {
            return null;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).toPlainString();
        }
        String s = obj.toString();

        if (s == null) {
            return null;
        }

        s = s.trim();

        return s.length() == 0 ? null : s;
    }





    /**
     * Checks that the sample is one JSON object, then describes it as a tree and returns the tree
     * serialized to a JSON string. The root is a STRUCT node named JSON with an empty id. A sample
     * that cannot be read as an object throws KDBizException from the first check, and one that
     * yields no map is rejected by the second check with the same message.
     */
    public static String initJSON(String json) {
        try {
            JSON.parseObject(s(json));
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_16", "fi-er-opplugin"));
        }
        // Parsed a second time as a plain Map, so the walk below sees nested Maps and Lists that
        // innerSetNodeData can tell apart.
        Map<String, Object> jsonDataMap = (Map<String, Object>) JSON.parseObject(s(json), Map.class);
        if (jsonDataMap == null) {
            throw new KDBizException(
                    ResManager.loadKDString("报文示例格式只能是为JsonObject。", "FieldmappingBillSaveOp_16", "fi-er-opplugin"));
        }

        // 根节点
        TreeNode root = new TreeNode("", "","JSON");

        // The root is described as a single, optional STRUCT that is not an array.
        Map<String, Object> rootData = new HashMap<>();
        rootData.put("name", "JSON");
        rootData.put("type", "STRUCT");
        rootData.put("isArray", Boolean.FALSE);
        rootData.put("required", Boolean.FALSE);
        rootData.put("description", "jsonp");
        rootData.put("default_value", "");
        root.setData(rootData);

        // The root id is empty, so each top-level child's id is the bare key, such as "order", and
        // deeper ids grow as "order.items".
        Iterator<String> keyIterator = jsonDataMap.keySet().iterator();
        while (keyIterator.hasNext()) {
            String jsonKey = keyIterator.next();
            TreeNode node = new TreeNode(root.getId(),root.getId().isEmpty()?jsonKey:root.getId() + "." + jsonKey, jsonKey);
            Map<String, Object> nodeData = new HashMap<>();
            nodeData.put("name", jsonKey);
            nodeData.put("description", jsonKey);
            nodeData.put("required", Boolean.FALSE);
            nodeData.put("default_value", null);
            // The node gets its final id from innerSetNodeData, which renames array nodes, before
            // it is attached to root.
            innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, "type");
            root.addChild(node);
            node.setData(nodeData);
        }

        String jsonString = SerializationUtils.toJsonString(root);

        return jsonString;
    }

    /**
     * Adds one child per key of a nested object under rootNode, always joining ids with a dot, so
     * a child "items" of "order" gets "order.items". A null map adds nothing.
     */
    public static void jsonMapToApiTreeNode(Map<String, Object> jsonDataMap, TreeNode rootNode)
    {
        if(jsonDataMap==null){
            return;
        }
        // 遍历Map并提取数据
        for (String jsonKey : jsonDataMap.keySet()) {
            TreeNode node = new TreeNode(rootNode.getId(), rootNode.getId() + "." + jsonKey, jsonKey);
            Map<String, Object> nodeData = new HashMap<>();
            nodeData.put("name", jsonKey);
            nodeData.put("description", jsonKey);
            nodeData.put("required", Boolean.FALSE);
            nodeData.put("default_value", null);
            innerSetNodeData(jsonDataMap, jsonKey, node, nodeData, "type");
            rootNode.addChild(node);
            node.setData(nodeData);
        }
    }

    /**
     * Dispatches on the value under jsonKey. A Map becomes a STRUCT whose fields are added as
     * children, and a List becomes a STRUCT array handled by setDataFromList. Anything else gets a
     * scalar type. typeField names the nodeData entry that receives the type.
     */
    public static void innerSetNodeData(Map<String, Object> jsonDataMap, String jsonKey, TreeNode node,
            Map<String, Object> nodeData, String typeField) {
        Object value = jsonDataMap.get(jsonKey);
        if (value instanceof Map) {
            nodeData.put(typeField, "STRUCT");
            Map<String, Object> childMap = (Map<String, Object>) jsonDataMap.get(jsonKey);
            jsonMapToApiTreeNode(childMap, node);
        } else if (value instanceof List) {
            List entrylists = (List) value;
            nodeData.put(typeField, "STRUCT");
            setDataFromList(node, nodeData, entrylists, typeField, jsonKey);
        } else {
            setDefaultType(jsonKey, nodeData, typeField, value);
        }
    }

    /**
     * Maps a scalar to a type name: Integer to int, Boolean to boolean, null or String to string,
     * Long to long, Double to double, BigDecimal to decimal. Any other value, such as a nested
     * List or a Float, throws IllegalArgumentException naming the key and the value.
     */
    public static void setDefaultType(String jsonKey, Map<String, Object> nodeData, String typeField, Object value) {
        // 基本数据包括 Number、String、Boolean、空值
        if (value instanceof Integer) {
            nodeData.put(typeField, "int");
        } else if (value instanceof Boolean) {
            nodeData.put(typeField, "boolean");
        } else if (value == null || value instanceof String) {
            nodeData.put(typeField, "string");
        } else if (value instanceof Long) {
            nodeData.put(typeField, "long");
        } else if (value instanceof Double) {
            nodeData.put(typeField, "double");
        } else if (value instanceof BigDecimal) {
            nodeData.put(typeField, "decimal");
        } else {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("该json数据解析后无法进行匹配，字段内容有误，请修改。%1$s%2$s", "TripSyncPullSelPlugin_13",
                            "fi-er-business"), jsonKey, value));
        }
    }

    /**
     * Rewrites an array node so its last segment reads "key.[0]" and describes the array only by
     * its first element. An empty list leaves a STRUCT with no children. A Map as the first
     * element adds its fields under the new id. A scalar first element replaces STRUCT with that
     * scalar's type.
     */
    public static void setDataFromList(TreeNode node, Map<String, Object> nodeData, List entrylists, String typeField,
            String jsonKey) {
        nodeData.put("isArray", Boolean.TRUE);
        // Cutting the key off the end of the id leaves the parent's id plus its dot, or empty text
        // at the top level. Example: "order.items" gives "order." and a new id "order.items.[0]",
        // while a top-level "items" gives "items.[0]". That prefix also becomes the node's parent
        // id.
        String id = node.getId().substring(0, node.getId().length() - jsonKey.length());
        jsonKey = jsonKey + ".[0]";
        node.setParentid(id);
        node.setId(id.isEmpty() ? jsonKey : id + jsonKey);
        node.setText(jsonKey);
        nodeData.put("name", jsonKey);
        nodeData.put("description", jsonKey);

        if (!entrylists.isEmpty()) {
            Object list = entrylists.get(0);
            if (list instanceof Map) {
                jsonMapToApiTreeNode((Map<String, Object>) list, node);
            } else {
                // A nested list as the first element reaches setDefaultType and throws there.
                setDefaultType(jsonKey, nodeData, typeField, list);
            }
        }

    }

    /***
     * 报文参数解析
     * 数组：以[]开头的字段值为数组类型
     * 普通jsonObjet:{}
     * 如果给json对象字段赋值{book{name}}
     * book里面第一行的name:{'pagescount':'358'},第二行的name:{'pagescount':'310'}
     * 则book结构为:'book':[{'pagescount':'358'},{'pagescount':'310'}]
     * @param stringSet
     * @param maps
     * @param row
     * @return
     */
    public static Map<String, Object> parseParam(Set<String> stringSet, List<Map<String, Object>> maps,
            Object row) {
        // Groups flat entries of the form {field, value} by each name in stringSet. An entry
        // belongs to name n when its field is n or starts with "n.", and the text after "n."
        // becomes its field one level down. Example: name "book" with field "book.info.title"
        // gives sub-entry "info.title" and next-level name "info", so ret becomes book -> {info ->
        // {title -> value}}. An empty stringSet gives an empty map.
        Map<String, Object> ret = new LinkedHashMap<>();
        if (stringSet.isEmpty()) {
            return ret;
        }
        for (String fields : stringSet) {
            if (fields.isEmpty()) {
                continue;
            }
            List<Map<String, Object>> subList = new ArrayList<>(maps.size());
            Set<String> subSet = Sets.newHashSetWithExpectedSize(maps.size());

            // 处理下一层
            for (Map<String, Object> map : maps) {
                Map<String, Object> m = new HashMap<>(2);
                String field = map.getOrDefault("field", "").toString();
                if (!field.equals(fields) && !field.startsWith(fields + ".")) {
                    continue;
                }

                Object value = map.get("value");
                String subfield = field.substring(fields.length());
                if (subfield.startsWith(".")) {
                    subfield = subfield.replaceFirst("\\.", "");
                }

                String[] fieldarr = subfield.split("\\.");
                // An exact match leaves subfield empty, and split then yields one empty segment;
                // that "" joins subSet and is skipped by the empty-name check one level down.
                // Length 0 occurs only when subfield consists of dots alone.
                if (fieldarr.length == 0) {
                    continue;
                }
                subSet.add(fieldarr[0]);
                m.put("field", subfield);
                m.put("value", value);
                subList.add(m);
            }
            // 递归处理
            for (Map<String, Object> map : maps) {
                String field = map.getOrDefault("field", "").toString();
                if (!field.equals(fields) && !field.startsWith(fields + ".")) {
                    continue;
                }
                Object value = map.get("value");
                String subfield = field.substring(fields.length());
                if (subfield.startsWith(".")) {
                    subfield = subfield.replaceFirst("\\.", "");
                }
                if (!subfield.isEmpty()) {// 需要进入下一层
                    // Each entry with a deeper path recomputes the next level from subSet and
                    // subList, and dealList stores the result under fields, so the last pass
                    // decides what stays in ret. An exact entry for the same name that comes later
                    // in maps overwrites it instead.
                    Map<String, Object> innerMap = parseParam(subSet, subList, row);
                    dealList(fields, ret, innerMap, row);// 存到上一层,内部是map
                    continue;
                }
                dealList(fields, ret, value, row);
            }
        }
        return ret;
    }

    /**
     * Stores obj in ret under field. A bracketed field marks an array: "[book]" stores book ->
     * [obj], a one-element list, and this is decided before any row handling, so obj is stored
     * unresolved. Without a row, obj is stored as is. With a row, a DynamicObject is resolved as a
     * mapping setting, and any other value is stored as is.
     */
    public static void dealList(String field, Map<String, Object> ret, Object obj, Object row) {

        if (field.startsWith("[")) {
            List<Object> list = new ArrayList<>(1);
            list.add(obj);
            String head = field.replaceAll("\\[", "").replaceAll("]", "");
            ret.put(head, list);
            return;
        }

        if (null == row) {
            ret.put(field, obj);
            return;
        }

        if (obj instanceof DynamicObject) {//是否为单据字段结构

            DynamicObject dynamicObject = (DynamicObject) obj;
            // When row is set and obj is a mapping setting, row must be a Row, or this cast
            // throws.
            Row data = (Row) row;
            String mapstatus = dynamicObject.getString("mapstatus");
            // Only settings with mapstatus "1" produce a value; any other status leaves field out
            // of ret.
            if (!mapstatus.equals("1")) {
                return;
            }
            String maptype = dynamicObject.getString("maptype");
            String mapdesign = dynamicObject.getString("mapdesign");
            String mapsourcefield = dynamicObject.getString("mapsourcefield");
            Boolean mapPrimaryKey = dynamicObject.getBoolean("mapprimarykey");

            // When any of the three ext fields is non-empty, all three ext values replace the base
            // values together, so an empty ext value can replace a filled base one.
            if (null != dynamicObject.getString("maptypeext") && !dynamicObject.getString("maptypeext").isEmpty()
                    || null != dynamicObject.getString("mapdesignext") && !dynamicObject.getString("mapdesignext")
                    .isEmpty()
                    || null != dynamicObject.getString("mapsourcefieldext")
                    && !dynamicObject.getString("mapsourcefieldext").isEmpty()) {
                maptype = dynamicObject.getString("maptypeext");
                mapdesign = dynamicObject.getString("mapdesignext");
                mapsourcefield = dynamicObject.getString("mapsourcefieldext");
            }

            // Type "1" reads the row column named by mapsourcefield, "2" stores mapsourcefield
            // itself as a constant, and "3" stores mapdesign itself. Type "4" calls a handler. Any
            // other type leaves field out of ret.
            switch (maptype) {

                case "1": //源单关联
                    ret.put(field, data.getString(mapsourcefield));
                    break;

                case "2":
                    ret.put(field, mapsourcefield);
                    break;

                case "3":
                    ret.put(field, mapdesign);
                    break;

                // mapdesign holds a class name and a method name joined at the last dot. For
                // "pkg.Handler.getValue" it loads pkg.Handler, creates it with its no-argument
                // constructor and calls getValue(Row, String) with the row and mapsourcefield. Any
                // failure, including an exception thrown inside the handler, becomes a
                // KDBizException with a fixed message.
                case "4": //取值方法
                    Object object = null;
                    try {
                        Class<?> clazz = Class.forName(mapdesign.substring(0, mapdesign.lastIndexOf(".")));
                        Object target = clazz.newInstance();
                        Method plugin = clazz.getMethod(mapdesign.substring(mapdesign.lastIndexOf(".") + 1), Row.class,
                                String.class);
                        object = plugin.invoke(target, data, mapsourcefield);
                    } catch (Exception e) {
                        throw new KDBizException(ResManager.loadKDString(
                                "字段映射，处理类不存在或处理类没有无参构造器，请联系管理员检查并重新部署处理类。", "TripServiceFactory_3", "fi-er-business"));
                    }
                    ret.put(field, object);
                    break;

                default:
                    break;
            }
            return;
        }

        ret.put(field, obj);

    }



    // 比较两个json字符串中相同key的值
    public static JSONObject compareTwoJson(String oldJsonStr, String newJsonStr,String filtercondition) {

        // 旧的json串
        Map<String, Object> oldJsonToMap  = new LinkedHashMap<>();

        // 新的json串
        Map<String, Object> newJsonToMap = new LinkedHashMap<>();

        // 将两个json串进行扁平化，生成格式为key:value的Map
        convertJsonToMap(JSON.parseObject(oldJsonStr), "",oldJsonToMap);
        // 将两个json串进行扁平化，生成格式为key:value的Map
        convertJsonToMap(JSON.parseObject(newJsonStr), "",newJsonToMap);
        // 按过滤条件比较两个map
        Map<String, Object> differenceMap = compareTwoMaps(oldJsonToMap, newJsonToMap,filtercondition);
        // The result holds the old values that compareTwoMaps kept, nested again by their paths.
        return convertMapToJson(differenceMap);
    }

    // 将json串进行扁平化
    public static void convertJsonToMap(Object json, String root, Map<String, Object> jsonToMap) {

        // 如果是json对象
        if (json instanceof JSONObject) {
            // Flattens json into jsonToMap with keys built on root: object fields add ".key" and
            // array elements add ".[i]", and scalars are stored at their full path. Values that
            // are neither JSONObject nor JSONArray are ignored here. Example:
            // {"a":{"b":1},"c":[{"d":2},{}]} gives a.b -> 1, c.[0].d -> 2 and c -> the array.
            JSONObject jsonObject = ((JSONObject) json);
            Iterator iterator = jsonObject.keySet().iterator();
            // 取得所有key并遍历
            while (iterator.hasNext()) {
                Object key = iterator.next();
                Object value = jsonObject.get(key);

                String newRoot = "".equals(root) ? key + "" : root + "." + key;

                fillInResultMap(value, newRoot,jsonToMap);
            }
        }
        // 如果是json数组
        else if (json instanceof JSONArray) {
            JSONArray jsonArray = ((JSONArray) json);
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                // Null elements and empty objects or arrays are removed from the array itself, so
                // the caller's parsed JSON changes and indices are counted without them. In the
                // example the {} is dropped and only c.[0] remains.
                if (null == next || next instanceof JSONObject && ((JSONObject) next).entrySet().isEmpty() || next instanceof JSONArray && ((JSONArray) next).isEmpty()) {
                    iterator.remove();
                }
            }

            Stream.iterate(0, integer -> integer + 1).limit(jsonArray.size()).forEach(index -> {
                Object value = jsonArray.get(index);

                String newRoot = "".equals(root) ? "["+ index +"]" : root+ ".[" + index + "]";

                fillInResultMap(value, newRoot, jsonToMap);
            });
            // The array is also stored whole under root, after its elements' keys. An array path
            // therefore appears both as element keys and as one whole-array entry.
            jsonToMap.put(root,jsonArray);
        }
    }

    /**
     * Recurses into nested objects and arrays, and stores any other value, null included, at
     * newRoot.
     */
    public static void fillInResultMap(Object value,String newRoot,Map<String, Object> jsonToMap){
        if (value instanceof JSONObject || value instanceof JSONArray) {
            convertJsonToMap(value, newRoot, jsonToMap);
        } else {
            jsonToMap.put(newRoot, value);
        }
    }


    /**
     * Copies old entries that lie inside pkey's last array into newJsonMap, renumbered to follow
     * the new map's items. For pkey "items.[1].name" lastkey is "items.[", and if the new keys go
     * up to items.[2], the old key items.[0].x is added as items.[3].x. Old keys outside that
     * array are not copied. newJsonMap is changed in place and returned.
     */
    private static Map<String, Object> mergeTwoMaps(Map<String, Object> oldJsonMap, Map<String, Object> newJsonMap,String pkey) {
        String lastkey ="";
        if (pkey.indexOf("]")!=-1){
            lastkey = pkey.substring(0,pkey.lastIndexOf(".["))+".[";
        }
        Integer index = getMaxIndex(newJsonMap,lastkey);
        Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();

            String k = next.getKey();
            String key = getKey(lastkey,index+1,k);
            if (key.startsWith(lastkey)){
                newJsonMap.put(key,next.getValue());
            }
        }
        return newJsonMap;
    }

    /**
     * Shifts the index right after lastkey by i: lastkey "items.[", i 3 and key "items.[1].name"
     * give "items.[4].name". An empty index such as "items.[]" becomes 0. Keys that do not start
     * with lastkey come back unchanged, as do all keys when lastkey is null or empty.
     */
    public static String getKey(String lastkey,int i ,String key){
        if (null!=lastkey&&!lastkey.isEmpty()&&key.startsWith(lastkey)){
            key = key.replace(lastkey, "");
            String ik = key.substring(0,key.indexOf("]"));
            String ks = key.substring(key.indexOf("]"));
            Integer indexkey = 0;
            if (!ik.isEmpty()){
                indexkey = Integer.parseInt(ik)+i;
            }
            key = lastkey+indexkey+ks;
        }
        return key;
    }

    /**
     * Returns the largest index after lastkey among the keys that start with it, or 0 when there
     * is none, so 0 does not tell one element from none. Example: lastkey "items.[" over
     * items.[0].a and items.[2].b gives 2. Each such key needs a "]" after lastkey, or substring
     * throws.
     */
    public static Integer getMaxIndex(Map<String, Object> newJsonMap,String lastkey){
        Iterator<Map.Entry<String, Object>> iterator = newJsonMap.entrySet().iterator();
        Integer index=0;
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            if (key.startsWith(lastkey)){
                key = key.replace(lastkey, "");
                key = key.substring(0,key.indexOf("]"));
                if (!key.isEmpty()){
                    Integer indexkey = Integer.valueOf(key);
                    if (indexkey>index){
                        index=indexkey;
                    }
                }
            }
        }
        return index;
    }




    // 比较两个Map，删除对所有新值都满足过滤条件的旧值所在的分组
    public static Map<String, Object> compareTwoMaps(Map<String, Object> oldJsonMap, Map<String, Object> newJsonMap,String filtercondition) {
        // For each new entry, each old entry whose path matches it once indices are zeroed is
        // tested with filtercondition, old value on the left. Each passing old entry contributes
        // its key up to the last "].", so "items.[1].price" gives "items.[1].". Only prefixes
        // found for every new entry survive. Old entries under a surviving prefix are then removed
        // from oldJsonMap, which is changed in place and returned.
        List<String> keys = new ArrayList<>(oldJsonMap.size());//交集，集合不同需要删除的项
        AtomicInteger i = new AtomicInteger();
        Iterator<Map.Entry<String, Object>> newiterator = newJsonMap.entrySet().iterator();
        while (newiterator.hasNext()) {
            Map.Entry<String, Object> newnext = newiterator.next();
            String k = newnext.getKey();
            Object v = newnext.getValue();
            List<String> keyList = new ArrayList<>(oldJsonMap.size());//交集，集合不同需要删除的项
            Iterator<Map.Entry<String, Object>> olditerator = oldJsonMap.entrySet().iterator();
            while (olditerator.hasNext()) {
                Map.Entry<String, Object> oldnext = olditerator.next();
                String key = oldnext.getKey();
                if (getZeroKey(key).equals(getZeroKey(k))) {
                    Object vo = oldnext.getValue();
                    Boolean iscondition = false;
                    if (null==filtercondition){
                        // With no condition, the text forms are compared for equality, and null
                        // equals only null.
                        iscondition = vo == null ? v == null : v != null && vo.toString().equals(v.toString());
                    }else {
                        switch (filtercondition) {
                            case "="://等于
                                iscondition = vo == null ? v == null : v != null && vo.toString().equals(v.toString());
                                break;
                            // ">" and "<" compare Dates when both values are Dates and otherwise
                            // parse both texts as BigDecimal, so a non-numeric or null value
                            // throws.
                            case ">"://大于
                                if (vo instanceof Date&&v instanceof Date){
                                    iscondition = ((Date) vo).after((Date) v);
                                    break;
                                }
                                iscondition= new BigDecimal(vo.toString()).compareTo(new BigDecimal(v.toString()))>0;
                                break;
                            case "<"://小于
                                if (vo instanceof Date&&v instanceof Date){
                                    iscondition = ((Date) vo).before((Date) v);
                                    break;
                                }
                                iscondition=new BigDecimal(vo.toString()).compareTo(new BigDecimal(v.toString()))<0;
                                break;
                            case "!="://不等于
                                iscondition = !vo.toString().equals(v.toString());
                                break;
                            // "in" passes when the old text is one of the comma-separated parts of
                            // the new value, such as old "B" against new "A,B". The null checks
                            // test only the old value, and an unknown condition never passes.
                            case "in"://包含
                                iscondition=Arrays.asList(v.toString().split(",")).contains(vo.toString());
                                break;
                            case "is null"://为空
                                iscondition = vo==null||vo.toString().isEmpty();
                                break;
                            case "is not null"://不为空
                                iscondition = vo!=null&&!vo.toString().isEmpty();
                                break;
                            default:
                                break;
                        }
                    }
                    if (iscondition) {
                        String curLastkey = "";
                        // A matching key without "]." records the empty prefix, which every old
                        // key starts with.
                        if (key.contains("].")){
                            curLastkey = key.substring(0,key.lastIndexOf("].")+2);
                        }
                        keyList.add(curLastkey);
                    }
                }
            }

            // The first new entry seeds keys, and each later entry keeps only the prefixes it also
            // matched. A later entry with no match at all empties keys, so nothing is removed.
            if (i.get()==0){
                keys.addAll(keyList);
            }
            else if (keyList.size()>0){
                keys.retainAll(keyList);
            }else {
                keys.clear();
            }
            i.getAndIncrement();
        }

        //删除满足过滤条件的值
        Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            for (String k:keys){
                if (key.startsWith(k)){
                    iterator.remove();
                }
            }
        }

        return oldJsonMap;
    }

    /**
     * Lists the keys of oldJsonMap that start with lastkey, in the map's iteration order.
     */
    private static List<String> likeMapKeyList(Map<String, Object> oldJsonMap,String lastkey) {
        List<String> keyList = new ArrayList<>(oldJsonMap.size());
        Iterator<Map.Entry<String, Object>> iterator = oldJsonMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            if (key.startsWith(lastkey)){
                keyList.add(key);
            }
        }
        return keyList;
    }

    /**
     * Nests flat path keys back into a JSONObject, walking each key's segments with remarkObject
     * as the current container. A container is created as a JSONArray when the next segment holds
     * "]" and as a JSONObject otherwise. Example: c.[1].d -> 2 gives {"c":[null,{"d":2}]}.
     */
    public static JSONObject convertMapToJson(Map<String, Object> map) {
        JSONObject resultJSONObject = new JSONObject();

        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> item = it.next();
            String key = item.getKey();
            Object value = item.getValue();
            String[] paths = key.split("\\.");
            int i = 0;
            Object remarkObject = new Object();
            int indexAll = paths.length - 1;
            while (i <= paths.length - 1) {
                String path = paths[i];
                if (i == 0) {
                    // An existing top-level name is reused, so a one-segment key whose name was
                    // already built, such as a whole-array entry placed after its elements, adds
                    // nothing.
                    if (resultJSONObject.containsKey(path)) {
                        remarkObject = resultJSONObject.get(path);
                    } else {
                        if (indexAll > i) {
                            if (paths[i + 1].indexOf("]") != -1) {
                                remarkObject = new JSONArray();
                            } else {
                                remarkObject = new JSONObject();
                            }
                            resultJSONObject.put(path, remarkObject);
                        } else {
                            resultJSONObject.put(path, value);
                        }
                    }
                    i++;
                    continue;
                }

                if (path.contains("]")) {
                    int startIndex = path.lastIndexOf("[");
                    int endIndext = path.lastIndexOf("]");

                    // The index is read between the last "[" and the last "]". The current
                    // container must be the JSONArray created one step earlier, or the casts below
                    // throw.
                    int index = Integer.parseInt(path.substring(startIndex + 1, endIndext));
                    if (indexAll > i) {
                        //判断下一级是数组还是对象
                        if (paths[i + 1].contains("]")) {
                            // Pads with nulls until size equals index, then adds the new container
                            // at index. Nothing is added when that position already exists, and
                            // the element already there is reused.
                            while (((JSONArray) remarkObject).size() <= index) {
                                if (((JSONArray) remarkObject).size() == index) {
                                    ((JSONArray) remarkObject).add(index, new JSONArray());
                                } else {
                                    ((JSONArray) remarkObject).add(null);
                                }
                            }
                        } else {
                            while (((JSONArray) remarkObject).size() <= index) {
                                if (((JSONArray) remarkObject).size() == index) {
                                    ((JSONArray) remarkObject).add(index, new JSONObject());
                                } else {
                                    ((JSONArray) remarkObject).add(null);
                                }
                            }
                        }
                        remarkObject = ((JSONArray) remarkObject).get(index);
                    } else {
                        // A last index segment puts value at its position only when the position
                        // is still free; an occupied position keeps its old content.
                        while (((JSONArray) remarkObject).size() <= index) {
                            if (((JSONArray) remarkObject).size() == index) {
                                ((JSONArray) remarkObject).add(index, value);
                            } else {
                                ((JSONArray) remarkObject).add(null);
                            }
                        }
                    }
                } else {
                    if (indexAll > i) {
                        if (paths[i + 1].contains("]")) {
                            if (!((JSONObject) remarkObject).containsKey(path)) {
                                ((JSONObject) remarkObject).put(path, new JSONArray());
                            }
                        } else {
                            if (!((JSONObject) remarkObject).containsKey(path)) {
                                ((JSONObject) remarkObject).put(path, new JSONObject());
                            }
                        }
                        remarkObject = ((JSONObject) remarkObject).get(path);
                    } else {
                        ((JSONObject) remarkObject).put(path, value);
                    }
                }
                i++;
            }
        }

        return resultJSONObject;
    }

    /**
     * Rebuilds nesting with assembleJson instead of convertMapToJson. A JSON round trip first
     * turns the map's values into fastjson types, then each flat key's value is placed in the
     * map's key order.
     */
    public static JSONObject newConvertMapToJson(Map<String, Object> map) {
        // 将Map转换为JSON字符串
        String mapStr = JSON.toJSONString(map);
        // 将JSON字符串转换为JSONObject
        JSONObject jsonObject = JSONObject.parseObject(mapStr);

        // 目标JSON结构
        JSONObject assembledJson = new JSONObject();

        // 处理Map中的键值对
        HashMap<String, String[]> keyArray = getKeyArray(map);
        for(Map.Entry<String, String[]> entry : keyArray.entrySet()) {
            String key = entry.getKey();
                assembleJson(assembledJson, key, jsonObject.get(key));
        }

        return assembledJson;
    }

    /**
     * Pairs each key with its dot-separated segments; the LinkedHashMap keeps the map's key order.
     */
    private static HashMap<String, String[]> getKeyArray(Map<String, Object> map){
        HashMap<String, String[]> hashMap = new LinkedHashMap<>();
        for (String key : map.keySet()) {
            String[] keys = key.split("\\.");
            hashMap.put(key,keys);
        }
        return hashMap;
    }

    /**
     * Writes value into json at keyPath, creating objects on the way. A name followed by an index
     * segment is not entered; the index segment then finds or creates the array under that name in
     * the current object. Example: "order.items.[1].name" with "x" gives
     * {"order":{"items":[{"name":"x"}]}}. An index beyond the array's end appends one new object
     * whatever its number. An index as the first segment has no name before it, so keys[i - 1]
     * fails.
     */
    public static void assembleJson(JSONObject json, String keyPath, Object value) {
        String[] keys = keyPath.split("\\.");
        JSONObject current = json;

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];

            if (i == keys.length - 1) {
                // A last value whose text starts with "[" is parsed as a JSONArray; this covers
                // arrays from the round trip and any string beginning with "[".
                if (value!=null&&value.toString().startsWith("[")) {
                    JSONArray jsonArray = JSONArray.parseArray(value.toString());
                    current.put(key, jsonArray);
                }else {
                    current.put(key, value);
                }
            } else {
                // 如果键包含数组索引，则处理数组
                if (key.endsWith("]")) {
                    int index = Integer.parseInt(key.substring(key.indexOf('[') + 1, key.indexOf(']')));

                    // 从当前JSONObject中获取数组
                    JSONArray jsonArray = current.getJSONArray(keys[i - 1]);

                    if (jsonArray == null) {
                        jsonArray = new JSONArray();
                        current.put(keys[i - 1], jsonArray);
                    }

                    // 取得索引对应的对象，不存在时追加一个新对象
                    JSONObject nestedJsonObject;

                    if (jsonArray.size() > index) {
                        nestedJsonObject = jsonArray.getJSONObject(index);
                    } else {
                        nestedJsonObject = new JSONObject();
                        jsonArray.add(nestedJsonObject);
                    }

                    // 设置当前JSONObject为数组索引对应的对象
                    current = nestedJsonObject;
                } else if ((i + 1 < keys.length && !keys[i + 1].endsWith("]"))) {
                    // 创建或获取嵌套的JSONObject
                    if (!current.containsKey(key)) {
                        current.put(key, new JSONObject());
                    }
                    current = current.getJSONObject(key);
                }
            }
        }
    }




    /**
     * 此方法是给Map按Key进行排序
     * 为了能够更好的便于使用排序后的List，此方法直接返回了List
     *
     * @param map     需要进行key排序的Map
     * @param keySort key的比较规则
     * @param <k>     与Map中的Key目标参数类型一致
     * @param <v>     与Map中的Value目标参数类型一致
     * @return 返回一个装载Map.Entry的List，可根据位置及下标来对Map（Key与Value）进行使用
     */
    public static <k, v> List mapByKeyToSort(Map<k, v> map, final Comparator keySort) {
        // Copies the entries into a list and sorts it by key with keySort, leaving the map
        // unchanged. Equal keys keep their order because Collections.sort is stable.
        List<Map.Entry<k, v>> entryList = new ArrayList<>(map.entrySet());
        Collections.sort(entryList, new Comparator<Map.Entry<k, v>>() {
            @Override
            public int compare(Map.Entry<k, v> o1, Map.Entry<k, v> o2) {
                return keySort.compare(o1.getKey(), o2.getKey());
            }
        });
        return entryList;
    }

    /**
     * JSONArray按指定字段排序
     *
     * @param jsonArray 待排序的数组
     * @param fildName  排序字段
     * @param isAsc     是否升序
     * @return 排序后的新数组
     */
    public static JSONArray jsonArrayToSort(JSONArray jsonArray, final String fildName, final boolean isAsc) {
        // Sorts the elements by the text of fildName and returns a new array holding the same
        // JSONObject instances, leaving the input array's order as it was. Every element must be a
        // JSONObject with a non-null value for fildName, or the cast or compareTo throws. The
        // order is by string, so "10" sorts before "9", and descending order swaps the operands.
        JSONArray afterSortJsonArray = new JSONArray();
        List<JSONObject> objectList = new ArrayList<JSONObject>();
        jsonArray.forEach(obj -> {
            objectList.add((JSONObject) obj);
        });
        Collections.sort(objectList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                String fildValueA = o1.getString(fildName);
                String fildValueB = o2.getString(fildName);
                if (isAsc) {
                    return fildValueA.compareTo(fildValueB);
                } else {
                    return fildValueB.compareTo(fildValueA);
                }
            }
        });

        objectList.forEach(obj -> {
            afterSortJsonArray.add(obj);
        });
        return afterSortJsonArray;
    }

    /**
     * Moves a source field onto pkey's array element. Example: lastkey "items", pkey
     * "items.[3].price", mapsourcefield "items.[0].qty" give "items.[3" plus "].qty", that is
     * "items.[3].qty". When the last "items.[" in the zeroed field is not at its start, the field
     * comes back with every index zeroed. The cut skips exactly three characters for ".[0", so it
     * expects a single-character index after lastkey.
     */
    public static String getJkey(String lastkey, String pkey,String mapsourcefield) {
        String lastfieldkey = mapsourcefield;
        String field = getZeroKey(mapsourcefield);
        if (mapsourcefield.contains(lastkey+".[")){
            lastfieldkey = field.substring(0,field.lastIndexOf(lastkey+".[")+lastkey.length());
        }
        if (lastkey.equals(lastfieldkey)){
            field = pkey.substring(0,pkey.lastIndexOf("].")) + mapsourcefield.substring(lastkey.length()+".[0".length());
        }
        return field;
    }

    /**
     * Looks for the next array element after pkey, grouped by the array named patch. Arrays before
     * patch keep their index, patch's index goes up by one, and later indices reset to 0. Example:
     * pkey "order.items.[1].name" with patch "items" tries "order.items.[2].name" and returns it
     * if jsonToMap holds that key. An empty patch zeroes every index on the first pass. A pkey
     * without indices gives "".
     */
    public static String getAddKey(String pkey,Map<String, Object> jsonToMap,String patch) {
        StringBuilder newkey=new StringBuilder();
        if (!pkey.contains("]")){
            return newkey.toString();
        }
        String[] segments = pkey.split("\\.");
        for (int i=0;i<segments.length;i++){
            String segment = segments[i];
            if (!segment.contains("]")){
                newkey= new StringBuilder((newkey.length() == 0 ? segment : newkey.append(".").append(segment)));
            }else {
                if (newkey.length()==0){
                    newkey.append(segment).append(".[").append(i).append("]");
                } else if (segments[i-1].equals(patch)) {
                    int startIndex = segment.lastIndexOf("[");
                    int endIndext = segment.lastIndexOf("]");
                    int index = Integer.parseInt(segment.substring(startIndex + 1, endIndext));
                    newkey.append(".[").append(index+1).append("]");
                }else if (pkey.indexOf(segments[i - 1])<pkey.indexOf(patch)){
                    newkey.append(".").append(segment);
                }else {
                    newkey.append(".[0]");
                }
            }
        }
        if (jsonToMap.containsKey(newkey.toString())){
            return newkey.toString();
        }
        //不分组，且不是在第一层。循环到第一层继续递增key
        patch = getPatch(pkey,patch);
        if (!patch.isEmpty()&&(!pkey.startsWith(patch+".")||pkey.startsWith(patch+".["))){
            return getAddKey(newkey.toString(),jsonToMap,patch);
        }
        return "";
    }

    /**
     * Chooses the name used to group elements. With an empty patch it is the name just before the
     * last ".[", so "order.items.[1].name" gives "items". Otherwise it is the last name without
     * "]" before the last occurrence of patch, so patch "items" in that pkey gives "order". It
     * gives "" when pkey starts with patch.
     */
    public static String getPatch(String pkey,String patch) {
        if (patch.isEmpty()&&pkey.contains(".[")){
            patch = pkey.substring(0,pkey.lastIndexOf(".["));
            String[] c = patch.split("\\.");
            patch = c[c.length-1];
        }else {
            if (pkey.lastIndexOf(patch)==0){
                return "";
            }
            patch = pkey.substring(0,pkey.lastIndexOf(patch)-1);
            String[] c = patch.split("\\.");
            for (String s:c){
                if (!s.contains("]")){
                    patch = s;
                }
            }
        }
        return patch;
    }

    /**
     * Replaces every index segment with "[0]", so paths from different elements of the same arrays
     * compare equal: "a.[3].b.[1].c" gives "a.[0].b.[0].c". Keys without "]" come back unchanged.
     * A key that begins with an index keeps that segment and gets ".[0]" after it.
     */
    public static String getZeroKey(String key) {
        if (key.contains("]")){
            String newkey = "";
            String[] segments = key.split("\\.");
            for (String segment:segments){
                if (segment.contains("]")){
                    if (newkey.isEmpty()){
                        newkey= segment + ".[0]";
                    }else {
                        newkey= newkey + ".[0]";
                    }
                }else {
                    if (newkey.isEmpty()){
                        newkey= segment;
                    }else {
                        newkey= newkey + "." + segment;
                    }
                }
            }
            return newkey;
        }
        return key;
    }

}

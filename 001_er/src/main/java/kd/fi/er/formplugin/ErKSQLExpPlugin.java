/*
 * Form plugin that lets administrators inspect the database tables behind an entity model and
 * generate ids. preOpenForm blocks other users. click sends button keys to fillFields, which
 * writes column lists for the chosen table, SQL or model back to the form, and to genId, which
 * fills the ksqltext editor with new long ids. getTableMap walks the model's entities to list each
 * backing table, including multi-basedata and _L language tables, and getTableFields reads column
 * names from an empty query.
 */
package kd.fi.er.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.common.utils.Er;

/**
 * 一个模型导出到脚本，以便于创建表
 */
public class ErKSQLExpPlugin extends AbstractFormPlugin {

	/**
	 * Passed to DB.queryDataSet as the query's algo key in getTableMap.
	 */
	private final static String ALGO = ErKSQLExpPlugin.class.getName();
	private final static Object CR = "\r\n";// 换行

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Checks admin kind "10" first and only then the general admin check; the form opens if
		// either passes, and otherwise opening is cancelled with a localized message.
		long userId = RequestContext.get().getCurrUserId();
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
		if (!isSuperAdmin) {
			boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
			if (!adminUser) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。", "ErKSQLExpPlugin_0", "fi-er-formplugin", new Object[0]));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "fillfields", "genId", "exportentity" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "fillfields":
			fillFields();
			break;
		case "genid":
			genId();
			break;
		case "exportentity":
		default:
			break;
		}
	}

	/**
	 * 
	 * @param strWhere
	 *            条件，表在其之上：如果属于分录的话需要先找到主表符合条件的主表
	 * @return
	 */
	private Map<String, String[]> getTableMap(String strWhere) {
		IDataModel model = this.getModel();
		// Throws if entityname is unset, so callers must check it first, as fillFields does.
		String entityName = model.getValue("entityname").toString();
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
		String routefield = dataEntityType.getDBRouteKey();
		Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
		Set<Entry<String, EntityType>> entrySet = allEntities.entrySet();

		// Keeps the metadata's entity order. Keys are "display name: table" labels. Values are
		// either {table, condition} or, for multi-basedata tables, {table, owning table, owning
		// primary-key column}.
		Map<String, String[]> tableMap = new LinkedHashMap<>(allEntities.size());

		for (Entry<String, EntityType> mapEntry : entrySet) {
			EntityType entityType = mapEntry.getValue();
			// Link entries are skipped, and so are entities that have no table alias.
			if (entityType instanceof LinkEntryType) {
				continue;// 跳过
			}
			String displayName = entityType.getDisplayName().toString();
			String tableName = entityType.getAlias();
			if (StringUtils.isEmpty(tableName)) {
				continue;// 跳过
			}

			// With a null condition, as passed by fillFields, no queries run and the stored
			// condition stays null.
			String strWhere2 = strWhere;
			// 如果是分录的话，需要变更条件
			if (strWhere != null && entityType instanceof SubEntryType) {
				// An entry table has no columns for the main-table condition, so the ids of the
				// parents that match it are fetched instead; for example, parent ids 101 and 102
				// give "<parent key> in (101,102)".
				SubEntryType subEntryType = (SubEntryType) entityType;
				IDataEntityType parentType = subEntryType.getParent();// 其上级
				String sql = "select %s from %s where %s";
				String parentKeyField = parentType.getPrimaryKey().getAlias();
				sql = String.format(sql, parentKeyField, parentType.getAlias(), strWhere);

				// 找出其上级中符合条件的id
				List<Object> parentKeyValues = new ArrayList<>();
				try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.of(routefield), sql)) {
					for (Row row : ds) {
						parentKeyValues.add(row.get(parentKeyField));
					}
				}
				strWhere2 = String.format("%s in (%s)", parentKeyField, Er.join(parentKeyValues, ","));
			}

			tableMap.put(displayName + ": " + tableName, new String[] { tableName, strWhere2 });

			// 查找多基础资料字段（附表）
			DataEntityPropertyCollection properties = entityType.getProperties();

			for (IDataEntityProperty property : properties) {
				if (property instanceof MulBasedataProp) {
					MulBasedataProp mulBdProp = (MulBasedataProp) property;
					String tableName2 = mulBdProp.getAlias();
					String displayName2 = mulBdProp.getDisplayName().toString();

					// 主表键
					String pPKField2 = entityType.getPrimaryKey().getAlias();

					displayName2 = String.format("%s.%s: %s", displayName, displayName2, tableName2);
					// Multi-basedata values live in their own table, tied back to this entity by
					// its primary key, so the owning table and key column are stored here in place
					// of a condition.
					tableMap.put(displayName2, new String[] { tableName2, tableName, pPKField2 });

					System.out.println();
				}
			}

			// 查找是否有多语言字段
			boolean hasMultiLang = entityType.getProperties().stream()
					.anyMatch(v -> v instanceof MuliLangTextProp);
			// 如果有多语言字段，则需要创建 表名_L 的语言表
			if (hasMultiLang) {
				// Multi-language text goes in a companion table named with an _L suffix, for
				// example t_bill becomes t_bill_L, and it reuses the entity's condition.
				tableName = tableName + "_L";
				tableMap.put(displayName + "（MultiLang）: " + tableName, new String[] { tableName, strWhere2 });
			}
		}
		return tableMap;
	}

	/**
	 * 选择模型名称或SQL后，填充选择的字段
	 */
	private void fillFields() {
		IDataModel model = this.getModel();
		// routefield is read with toString only in the fromfield branch, so it must be set
		// whenever fromfield is.
		Object routeField = model.getValue("routefield");// 数据库路由
		Object fromField = model.getValue("fromfield");// 模型名字或SQL语句
		Object entityname = model.getValue("entityname");

		// A table name or SQL in fromfield takes priority over the model name.
		if (!ObjectUtils.isEmpty(fromField)) {

			// 找出所有字段
			String selectfield = this.getTableFields(DBRoute.of(routeField.toString()), fromField);

			model.setValue("selectfield", selectfield);
		} else if (!ObjectUtils.isEmpty(entityname)) {

			Map<String, String[]> tableMap = this.getTableMap(null);
			List<String> outputLst = new ArrayList<>(tableMap.size());

			MainEntityType dataEntityType = EntityMetadataCache
					.getDataEntityType(entityname.toString());
			for (String[] mapValue : tableMap.values()) {
				// Element 0 is the table name in both value shapes, so multi-basedata tables are
				// listed too; each output line reads "table=col1,col2".
				String tableName = mapValue[0];
				outputLst.add(String.format("%s=%s", tableName,
						this.getTableFields(DBRoute.of(dataEntityType.getDBRouteKey()), tableName)));
			}
			model.setValue("selectfield2_tag", Er.join(outputLst, "\n"));
			model.setValue("selectfield2", "filled");
		}
	}

	/**
	 * 获取表的全部字段，用逗号分割
	 * 
	 * @param tableName
	 * @return
	 */
	private String getTableFields(DBRoute dbRoute, Object tableName) {
		// The 1=2 condition returns no rows, but the row metadata still carries every column name,
		// and these are joined with commas.
		String sql = String.format("/*dialect*/select * from %s where 1=2", tableName.toString());
		try (DataSet ds = DB.queryDataSet("ErKSQLExpPlugin", dbRoute, sql)) {
			return Stream.of(ds.getRowMeta().getFields()).map(Field::getName).collect(Collectors.joining(","));
		}
	}

	/**
	 * 生成id
	 */
	private void genId() {
		IDataModel model = this.getModel();
		// Reuses selectfield as the id count and fromfield as the table name; a count that is not
		// an integer throws NumberFormatException.
		int count = Integer.parseInt(model.getValue("selectfield").toString());
		String tableName = model.getValue("fromfield").toString();
		long[] longIds = DB.genLongIds(tableName, count);
		StringBuilder text = new StringBuilder();
		for (long longId : longIds) {
			text.append(longId).append("\n");
		}

		CodeEdit sqlEditor = (CodeEdit) this.getControl("ksqltext");
		sqlEditor.setText(text.toString());
	}
}

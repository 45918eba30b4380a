package kd.fi.er.business.invoicecloud.provider.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.ObjectUtils;

/**
 * 视图模型代理类，用于标记部分方法外部不允许调用
 */
public class DataModelProxy {

	/**
	 * Protected so subclasses can add write operations. This class itself calls only read methods
	 * on the model.
	 */
	protected IDataModel dataModel;

	/**
	 * The model is held as given. A null model is not checked and fails only on first use.
	 */
	public DataModelProxy(IDataModel dataModel) {
		this.dataModel = dataModel;
	}

	/**
	 * 获取分录数据集合
	 * <br/>
	 * 返回值为克隆对象，对返回值的修改不会写回模型
	 * 
	 * @param entryName
	 *            分录数据标识名称
	 * @return 分录数据集合
	 */
	public DynamicObjectCollection getEntryEntity(String entryName) {
		return (DynamicObjectCollection) ObjectUtils.clone(dataModel.getEntryEntity(entryName));
	}

	/**
	 * 根据属性标识名获取属性值
	 * 
	 * @param propName
	 *            属性名
	 * @return 属性值
	 */
	public Object getValue(String propName) {
		return dataModel.getValue(propName);
	}

	/**
	 * 获取数据行属性值.
	 * 
	 * @param propName
	 *            属性名
	 * @param rowIndex
	 *            分录行索引
	 * @return 返回row对应的属性值
	 */
	@SdkDeprecated
	public Object getValue(String propName, int rowIndex) {
		return dataModel.getValue(propName, rowIndex);
	}

	/**
	 * 获取数据行属性值.
	 * 
	 * @param propName
	 *            属性名
	 * @param rowIndex
	 *            分录行索引
	 * @param parentIndex
	 *            父分录行索引
	 * @return 返回row对应的属性值
	 */
	public Object getValue(String propName, int rowIndex, int parentIndex) {
		return dataModel.getValue(propName, rowIndex, parentIndex);
	}

	/**
	 * 获取EntryName对应分录当前的记录数
	 * 
	 * @param entryName
	 *            单据体分录标识
	 * @return 分录行数量
	 */
	public int getEntryRowCount(String entryName) {
		return dataModel.getEntryRowCount(entryName);
	}
	
	/**
	 * 根据字段key获取属性
	 * @param propName
	 *  字段key
	 * @return 属性对象
	 */
	public IDataEntityProperty getProperty(String propName) {
		return dataModel.getProperty(propName);
	}
	
	/**
	 * 获取所有属性
	 * @return 属性对象集合
	 */
	public Map<String, IDataEntityProperty> getAllFields() {
		// No clone is made here, unlike getDataEntityType and getEntryEntity.
		return dataModel.getDataEntityType().getAllFields();
	}	

	@SdkDeprecated
	public String getEntityName() {
		return dataModel.getDataEntityType().getName();
	}
	
	/**
	 * 表单数据源结构
	 * 
	 * @return 数据实体对象的克隆
	 */
	public MainEntityType getDataEntityType() {
		return (MainEntityType) ObjectUtils.clone(dataModel.getDataEntityType());
	}

	/**
	 * 获取分录当前选中的行索引
	 * 
	 * @param entryName
	 *            单据体分录标识
	 * @return 分录当前选中的行索引
	 */
	public int getEntryCurrentRowIndex(String entryName) {
		return dataModel.getEntryCurrentRowIndex(entryName);
	}

}

/*
 * Checks on save that each function value is paired with only one trial style, both within the
 * saved batch and against a stored er_trialorg record for the same function. A map shared across
 * the loop remembers the first style seen per function. Later batch entries that differ are
 * reported, and each entry is also compared with one stored record that is not itself.
 */
package kd.fi.er.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 保存时校验同一受控对象的设置方式不冲突。
 *
 */
public class TrialOrgSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		
		// Lives across all entities, so the first entity's style wins and only later conflicting
		// entities get the error.
		Map<Object, Object> functionStyleMap = new HashMap<>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			
			Object function = data.getString("function");
			String trialstyle = data.getString("trialstyle");
			
			// Entries missing either value are skipped for both checks.
			if (function == null || trialstyle == null){
				continue;
			}
			
			// 1. 本次保存的数据中，同一受控对象的设置方式必须一致
			if(!functionStyleMap.containsKey(function)){
				functionStyleMap.put(function, trialstyle);
			} else {
				Object lastTrialstyle = functionStyleMap.get(function);
				// This in-batch comparison is case-sensitive, while the stored-record comparison
				// below ignores case.
				if(!lastTrialstyle.equals(trialstyle)){
					ComboProp trialstyleCombo = (ComboProp) data.getDynamicObjectType().getProperty("trialstyle");
					
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s导入设置方式冲突。",
							"TrialOrgSaveValidator_0", "fi-er-opplugin", new Object[0]),
							trialstyleCombo.getItemByName(trialstyle)));
				}
			}
			
			QFilter qA = new QFilter("function", "=", function);
			// Excludes the entity's own record so re-saving it does not conflict with its stored
			// copy.
			qA.and("id", "!=", data.getPkValue());
			
			QFilter[] qFilters = new QFilter[] {qA};
			DynamicObject trial = BusinessDataServiceHelper.loadSingleFromCache("er_trialorg", "function, trialstyle, entryentity.trialorg", qFilters);
			if(trial != null) {
				// 2. 已保存的同一受控对象的设置方式必须与当前一致
				String dbTrialStyle = trial.getString("trialstyle");
				if (!trialstyle.equalsIgnoreCase(dbTrialStyle)) {
					DynamicObjectCollection trialEntry = trial.getDynamicObjectCollection("entryentity");
					// The message names the org on the first entry row of the stored record.
					String trialorgName = trialEntry.get(0).getDynamicObject("trialorg").getString("name");
					ComboProp functionCombo = (ComboProp) data.getDynamicObjectType().getProperty("function");
					ComboProp trialstyleCombo = (ComboProp) data.getDynamicObjectType().getProperty("trialstyle");
					
					this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s已在%2$s设置为%3$s，当前设置为%4$s，设置方式冲突。",
							"TrialOrgSaveValidator_5", "fi-er-opplugin", new Object[0]),
							functionCombo.getItemByName(function.toString()), trialorgName,
							trialstyleCombo.getItemByName(dbTrialStyle), trialstyleCombo.getItemByName(trialstyle)));
				}
			}
		}

	}

}

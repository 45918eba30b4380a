/*
 * Creates a new, empty property object of the same kind as a given property, by comparing its
 * exact class with a fixed list of property types. Only ComboProp carries data across (its combo
 * items); the three text-like types all map to TextProp, and any other class yields a generic
 * DynamicSimpleProperty with the source's name, type and default value.
 */
package kd.fi.er.formplugin.trip.util;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;

public class PropertyFactory {

	/**
	 * A null input gives a bare DynamicSimpleProperty instead of an exception.
	 */
	public static DynamicSimpleProperty createDynamicSimpleProperty(DynamicSimpleProperty property) {
		if (property == null) {
			return new DynamicSimpleProperty();
		}
		// Exact class equality, not instanceof, so a subclass of a listed type falls through to
		// the generic branch at the end.
		Class clazz = property.getClass();
		if (clazz == AmountProp.class) {
			return new AmountProp();
		}
		if (clazz == ComboProp.class) {
			ComboProp comboProp = new ComboProp();
			comboProp.setComboItems(((ComboProp) property).getComboItems());
			return comboProp;
		}
		if (clazz == DateProp.class) {
			return new DateProp();
		}
		if (clazz == DateTimeProp.class) {
			return new DateTimeProp();
		}
		if (clazz == DecimalProp.class) {
			return new DecimalProp();
		}
		if (clazz == IntegerProp.class) {
			return new IntegerProp();
		}
		if (clazz == LongProp.class) {
			return new LongProp();
		}
		// TextAreaProp and MuliLangTextProp both become a plain TextProp.
		if (clazz == TextProp.class || clazz == TextAreaProp.class || clazz == MuliLangTextProp.class) {
			return new TextProp();
		}
		if (clazz == BooleanProp.class) {
			return new BooleanProp();
		}
		if (clazz == CreateDateProp.class) {
			return new CreateDateProp();
		}
		if (clazz == BigIntProp.class) {
			return new BigIntProp();
		}
		if (clazz == BillStatusProp.class) {
			return new BillStatusProp();
		}
		if (clazz == ModifyDateProp.class) {
			return new ModifyDateProp();
		}
		// Only this fallback copies name, property type and default value; the listed types return
		// new instances into which this method copies nothing from the source.
		return new DynamicSimpleProperty(property.getName(), property.getPropertyType(), property.getDefaultValue());

	}

}

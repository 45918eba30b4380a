/*
 * Converts supplier order and product codes into the order model's enum values; each converter
 * returns a default when no code matches.
 */
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.sdk.annotation.SdkDeprecated;

public class CTripPropMapping {

	public static AbstractOrderModel.OrderType setOrderType(String ctripOrderType){
		// The match ignores case, so "r" also gives T. Null or any code other than R or A gives O.
		if("R".equalsIgnoreCase(ctripOrderType)){
			return AbstractOrderModel.OrderType.T;
		}
		if("A".equalsIgnoreCase(ctripOrderType)){
			return AbstractOrderModel.OrderType.G;
		}
		return AbstractOrderModel.OrderType.O;
	}

	@SdkDeprecated
	public static Map<String, String> ctripTrainOrderStatusMap(){
		Map<String, String> orderStatusMap = new HashMap<>();
		orderStatusMap.put("O", "1");
		orderStatusMap.put("A", "2");
		orderStatusMap.put("R", "3");
		return orderStatusMap;
	}

	public static AbstractOrderModel.ProductType setProductType(String ctripProductType) {
		// This match is case-sensitive, so "m" or null gives B.
		if("M".equals(ctripProductType)){
			return AbstractOrderModel.ProductType.A;
		}
		return AbstractOrderModel.ProductType.B;
	}

}

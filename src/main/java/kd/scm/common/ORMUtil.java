package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Query and load bills by a parameter map of the shape {field: {operator: value}}, e.g.
 * {"id": {"in": ids}}. All conditions are joined with "and"; an empty map matches every bill.
 */
public class ORMUtil {

	/**
	 * Read-only bills (with their entry rows) of the entity that match the parameters.
	 */
	public static DynamicObject[] query(String entityName, String selectFields, Map<String, Map<String, Object>> params) {
		return BusinessDataServiceHelper.loadFromCache(entityName, selectFields, toFilters(params)).values()
				.toArray(new DynamicObject[0]);
	}

	/**
	 * Bills (with their entry rows) of the entity that match the parameters, loaded for change and save.
	 */
	public static DynamicObject[] load(String entityName, String selectFields, Map<String, Map<String, Object>> params) {
		return BusinessDataServiceHelper.load(entityName, selectFields, toFilters(params));
	}

	private static QFilter[] toFilters(Map<String, Map<String, Object>> params) {
		List<QFilter> filters = new ArrayList<>();
		if (params != null) {
			for (Map.Entry<String, Map<String, Object>> field : params.entrySet()) {
				for (Map.Entry<String, Object> condition : field.getValue().entrySet()) {
					filters.add(new QFilter(field.getKey(), condition.getKey(), condition.getValue()));
				}
			}
		}
		return filters.toArray(new QFilter[0]);
	}
}

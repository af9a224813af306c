/* Stand-in for the host platform: reads rows of the host's entity-object list (bos_entityobject) by number. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EntityObjectReader {

	private EntityObjectReader() {
	}

	/** The entity objects of those numbers with the given fields, by number. */
	public static Map<Object, DynamicObject> loadEntityObjectsFromCache(List<String> fields, String[] numbers) {
		Map<Object, DynamicObject> result = new HashMap<>();
		String select = "number," + String.join(",", fields);
		for (DynamicObject row : QueryServiceHelper.query("bos_entityobject", select,
				new QFilter[] {new QFilter("number", "in", numbers)})) {
			result.put(row.getString("number"), row);
		}
		return result;
	}
}

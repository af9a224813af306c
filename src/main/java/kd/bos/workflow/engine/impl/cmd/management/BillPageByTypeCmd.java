/*
 * Lists the form metadata records (number and name) that belong to the given entity id and model
 * type, for use as a bill list. Each record becomes a map with an "id", a "name" label that
 * appends the number in parentheses, and a "nameOnly" value. Records whose number equals the
 * entity's own metadata name are moved to the front of the list. All other records keep the order
 * in which the DataSet returned them.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 根据单据类型查询单据列表；
 */
public class BillPageByTypeCmd implements Command<List>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Matched against the "basedatafield" column, and also used to look up the entity's metadata
	 * name that decides which records are listed first.
	 */
	protected String entityId;
	/**
	 * Matched against the "modelType" column; the value "BillFormModel" also admits
	 * "BaseFormModel" rows.
	 */
	protected String modelType;

	public BillPageByTypeCmd(String entityId, String modelType) {
		this.entityId = entityId;
		this.modelType = modelType;
	}

	@Override
	public List execute(CommandContext commandContext) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> itemsElse = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = null;
		ORM orm = ORM.create();
		String selectFileds = "number,name";
		QFilter entityIdFilter = new QFilter("basedatafield", "=", entityId);
		QFilter billFormModelFilter = new QFilter("modelType", "=", modelType);
		// Only for "BillFormModel" is the filter widened with an OR clause, so that rows of either
		// model type match; any other value matches only itself.
		if ("BillFormModel".equals(modelType)) {
			billFormModelFilter.or(new QFilter("modelType", "=", "BaseFormModel"));
		}
		QFilter billTypeFilter = new QFilter("type", "!=", "2");
		QFilter[] billFilters = new QFilter[] { entityIdFilter, billFormModelFilter, billTypeFilter };
		// 查询该实体的编码，与之相同的记录排在最前
		String entityNumber = EntityMetadataCache.getDataEntityTypeById(entityId).getName();
		try (DataSet ds = orm.queryDataSet("BillTypePageHandler.t_meta_formdesign.queryPageByBillType",
				"bos_formmeta", selectFileds, billFilters);) {
			Object number = null;
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				Row row = iter.next();
				item = new HashMap<String, Object>();
				number = row.get("number");
				item.put("id", number);
				// For example, name "Expense" with number "E01" gives the label "Expense(E01)".
				item.put("name", row.get("name") + "(" + number + ")");
				item.put("nameOnly", row.get("name"));
				// Matching records go to items and all others to itemsElse, so that the matching
				// ones can be placed first.
				if (number.equals(entityNumber)) {
					items.add(item);
				} else {
					itemsElse.add(item);
				}
			}
			// Appending the remaining records after the matching ones puts the entity's own record
			// at the top of the result.
			items.addAll(itemsElse);
		}
		return items;
	}
}

/* Stand-in for the host platform: bill conversion (push): copies the shared fields of each source bill into a new saved target bill and links them in t_botp_billtracker (recorded). */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.framework.StandInRecorder;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {

	private ConvertServiceHelper() {
	}

	/** Records the push and converts source → target as the arguments name them (no rule needed); no target when either entity is unknown. */
	public static ConvertOperationResult push(PushArgs args) {
		StandInRecorder.record("botp.push", args);
		ConvertOperationResult result = new ConvertOperationResult();
		result.setTargetEntityNumber(args.getTargetEntityNumber());
		MainEntityType source = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
		MainEntityType target = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
		if (source == null || target == null) {
			result.setMessage("no conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
			return result;
		}
		List<Object> pks = new ArrayList<>();
		for (ListSelectedRow row : args.getSelectedRows()) {
			pks.add(row.getPrimaryKeyValue());
		}
		for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), source)) {
			DynamicObject made = BusinessDataServiceHelper.newDynamicObject(target.getName());
			for (IDataEntityProperty p : target.getProperties()) {
				if (p != target.getPrimaryKey() && !(p instanceof ICollectionProperty) && source.getProperties().containsKey(p.getName())) {
					made.set(p.getName(), bill.get(p.getName()));
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { made });
			DB.execute(DBRoute.base, "INSERT INTO t_botp_billtracker (fid, fstableid, fsbillid, fttableid, ftbillid) VALUES (?, ?, ?, ?, ?)",
					new Object[] { ID.genLongId(), tableId(source.getName()), bill.getPkValue(), tableId(target.getName()), made.getPkValue() });
			result.getTargetDataObjects().add(made);
		}
		result.setSuccess(!result.getTargetDataObjects().isEmpty());
		return result;
	}

	/** The tracker's main table of the entity, defined on first use. */
	private static synchronized Long tableId(String entityNumber) {
		Long id = BFTrackerServiceHelper.mainTableId(entityNumber);
		if (id == null) {
			id = ID.genLongId();
			DB.execute(DBRoute.base, "INSERT INTO t_botp_tabledefine (ftableid, fentitynumber, fentitykey) VALUES (?, ?, ?)",
					new Object[] { id, entityNumber, entityNumber });
		}
		return id;
	}
}

/*
 * Maps business bills to and from records of the cost record entity. Given cost record ids, the
 * forward direction loads each record and groups its bizbillid under the number of the entity
 * referenced by bizentityobject. The reverse direction queries cost records whose bizbillid is in
 * the given keys and returns their ids under the cost record entity number. Every incoming key is
 * parsed with Long.valueOf, so a non-numeric key throws NumberFormatException.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

/**
 * 成本记录与业务单据的关联关系
 * 正向：单据==》成本记录，反向：成本记录==》单据
 *
 */
public class CostRecordRelationServiceImpl implements IRelationService {
	protected static Log logger = LogFactory.getLog(CostRecordRelationServiceImpl.class);
	public static final String FORM_COSTRECORD = "cal_costrecord_subentity";
	public static final String FIELD_BIZBILLID = "bizbillid";
	public static final String FIELD_BIZENTITYOBJECT = "bizentityobject";
	public static final String FIELD_ID = "id";
	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntiyNumber, List<String> tpk, Map<String, Object> extraParams) {
		Long[] targetPks = new Long[tpk.size()];
		for(int i=0;i<tpk.size();i++) {
			targetPks[i] = Long.valueOf(tpk.get(i));
		}
		Map<String,Set<String>>ret =new HashMap<>();
		// Only the bizbillid and bizentityobject fields are loaded, which is all the grouping
		// below needs.
		DynamicObject[] ps = BusinessDataServiceHelper.load(FORM_COSTRECORD,String.format("%s,%s", FIELD_BIZBILLID,FIELD_BIZENTITYOBJECT),new QFilter[]{new QFilter(FIELD_ID,"in",targetPks)});
		if(ps==null||ps.length<=0) {
			return ret;
		}else {
			StringBuilder sb =new StringBuilder();
			for(DynamicObject dyn:ps) {
				DynamicObject eo = dyn.getDynamicObject(FIELD_BIZENTITYOBJECT);
				// Each record is grouped by its referenced entity's number. For example, two
				// records pointing to entity X with bizbillid 10 and 11 give {X: {"10","11"}}.
				String number = eo.getString("number");sb.append(String.format("2 number[%s],targetBillId[%s]",number,dyn.getPkValue()));
				// Records whose entity number is empty are left out of the result.
				if(!WfUtils.isEmpty(number)) {
					Set<String> ids = ret.get(number);
					if(ids==null) {
						ids =new HashSet<>();
					}
					ids.add(dyn.getString(FIELD_BIZBILLID));
					ret.put(number, ids);
				}
			}
			logger.debug(sb.toString());
		}
		return ret;
	}

	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spk, Map<String, Object> extraParams) {
		Long[] sourcePks = new Long[spk.size()];
		for(int i=0;i<spk.size();i++) {
			sourcePks[i] = Long.valueOf(spk.get(i));
		}
		// The filter is on bizbillid alone, so the result holds every cost record that refers to
		// any of the given keys.
		DynamicObjectCollection ds = QueryServiceHelper.query(FORM_COSTRECORD,FIELD_ID,new QFilter[]{new QFilter(FIELD_BIZBILLID,"in",sourcePks)});
		Set<String>ids =new HashSet<>(16);
		if(ds!=null&&!ds.isEmpty()) {
			for(DynamicObject obj:ds) {
				Long voucherId =obj.getLong(FIELD_ID);
				if(WfUtils.isNotEmpty(voucherId)) ids.add(String.valueOf(voucherId));
			}
		}
		Map<String,Set<String>> ret =new HashMap<>();
		// The cost record key is always present, with an empty set when nothing matched, unlike
		// the forward direction, which returns an empty map.
		ret.put(FORM_COSTRECORD, ids);
		return ret;
	}

}

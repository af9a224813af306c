/*
 * Resolves links between source bills and vouchers through ai_daptracker rows, each holding a
 * source bill id, its bill type and a voucher id. The forward direction takes voucher ids and
 * returns source bill ids grouped by bill type. The reverse direction takes a bill type and source
 * bill ids and returns the matching voucher ids under the gl_voucher entity number. Keys are
 * parsed with Long.valueOf, so non-numeric input throws NumberFormatException.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.Collections;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

/**
 * DAP与来源单据的关联关系
 * 正向：单据==》凭证，反向：凭证==》单据
 *
 */
public class DAPRelationServiceImpl implements IRelationService {
	protected static Log logger = LogFactory.getLog(CorrelationServiceImpl.class);
	public static final String FORM_AI_DAPTRACKER = "ai_daptracker";
	public static final String FORM_GL_VOUCHER ="gl_voucher";
	public static final String FIELD_VOUCHERID = "voucherid";
	public static final String FIELD_SOURCEBILLID = "sourcebillid";
	public static final String FIELD_BILLTYPE = "billtype";
	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks, Map<String, Object> extraParams) {
		// Empty input yields Collections.emptyMap(), which cannot be modified, unlike the HashMap
		// returned otherwise.
		if(tpks.isEmpty())return Collections.emptyMap();
		Map<String,Set<String>>ret =new HashMap<>();
		Long[] targetPks = new Long[tpks.size()];
		for(int i=0;i<tpks.size();i++) {
			targetPks[i]=Long.valueOf(tpks.get(i));
		}
		// Tracker rows are matched by voucher id, so one voucher may yield several source bills of
		// different types.
		QFilter[] filter = new QFilter[] {new QFilter(FIELD_VOUCHERID,"in",targetPks)};
		DynamicObjectCollection ds = QueryServiceHelper.query(FORM_AI_DAPTRACKER,String.format("%s,%s,%s", FIELD_SOURCEBILLID,FIELD_BILLTYPE,FIELD_VOUCHERID),filter);
		if(ds!=null&&!ds.isEmpty()) {

			StringBuilder sb =new StringBuilder();
			for(DynamicObject dyn:ds) {
				// Grouping example: rows (type A, bill 1), (type A, bill 2) and (type B, bill 3)
				// give {A: {"1","2"}, B: {"3"}}. Rows with an empty bill type are skipped.
				String number = dyn.getString(FIELD_BILLTYPE);sb.append(String.format("1 number[%s],targetBillId[%s]",number,dyn.get(FIELD_VOUCHERID)));
				if(WfUtils.isEmpty(number))continue;
				Set<String> t = ret.get(number);
				if(t==null) {
					t=new HashSet<>();
				}
				t.add(dyn.getString(FIELD_SOURCEBILLID));
				ret.put(number, t);
			}
			logger.debug(sb.toString());
		}
		
		return ret;
	}

	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNunber, List<String> spks, Map<String, Object> extraParams) {
		Map<String, Set<String>> ret =new HashMap<>(1);
		// Both the bill type and at least one key are required; otherwise only a debug line is
		// logged and an empty map is returned.
		if(WfUtils.isNotEmpty(srcEntityNunber)&&!spks.isEmpty()) {
			Long[] sourcePks = new Long[spks.size()];
			for(int i=0;i<spks.size();i++) {
				sourcePks[i] = Long.valueOf(spks.get(i));
			}
			// Requiring billtype to equal the given entity number keeps a bill of another type
			// that shares the same id from matching.
			QFilter [] filter =new QFilter[] {
				new QFilter(FIELD_SOURCEBILLID,"in",sourcePks).and(new QFilter(FIELD_BILLTYPE,"=",srcEntityNunber))
			};
			
			DynamicObjectCollection ds = QueryServiceHelper.query(FORM_AI_DAPTRACKER,String.format("%s,%s,%s", FIELD_SOURCEBILLID,FIELD_BILLTYPE,FIELD_VOUCHERID),filter);
			if(ds != null && !ds.isEmpty()) {
				Set<String>t =new HashSet<>();
				for(DynamicObject dp:ds) {
					String voucherid =dp.getString(FIELD_VOUCHERID);
					logger.debug(String.format("2 srcentity[%s],srcPk[%s],voucherid[%s]",srcEntityNunber,dp.get(FIELD_SOURCEBILLID),voucherid));
					// Tracker rows with an empty voucher id are skipped.
					if(WfUtils.isEmpty(voucherid))continue;
					t.add(voucherid);
				}
				// The gl_voucher entry is added only when at least one voucher id was found, so a
				// search with no results returns an empty map.
				if(!t.isEmpty()) {
					ret.put(FORM_GL_VOUCHER,t);
				}
			}
		}else {
			logger.debug("args is null");
		}		
		return ret;
	}

}

/*
 * Finds related bills by matching a field value between two entities. The forward direction loads
 * the given target bills and collects a configured field's values, optionally from every row of an
 * entry. It then queries the source entity for records whose configured field is in those values.
 * The reverse direction reads the source field and queries the target entity, optionally narrowed
 * by a JSON filter condition. Entity and field names come from extraParams under the constant keys
 * below, and values are normalized to Long or String so the IN filter matches the column type.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.IRelationService;
import kd.bos.workflow.engine.WfUtils;

public class CorrelationServiceImpl implements IRelationService {
	protected static Log logger = LogFactory.getLog(CorrelationServiceImpl.class);
	/**
	 * Keys read from extraParams; PARAM_FILTERGRIDAP holds a serialized FilterCondition that only
	 * getDirectTargetBillBySrcBill applies.
	 */
	public static final String PARAM_SRCENTITY = "srcentity";
	public static final String PARAM_TARGETENTITY = "targetentity";
	public static final String PARAM_SRCFIELD = "srcfield";
	public static final String PARAM_TARGETFIELD = "targetfield";
	public static final String PARAM_FILTERGRIDAP = "filtergridap";
	@Override
	public Map<String, Set<String>> getDirectSrcBillByTargetBill(String targetEntityNumber, List<String> tpks, Map<String, Object> extraParams) {
		// Empty input returns an empty mutable map before any metadata lookup or load.
		if(tpks.isEmpty())return new HashMap<>();
		ISimpleProperty prop = EntityMetadataCache.getDataEntityType(targetEntityNumber).getPrimaryKey();
		Object[] pks =tpks.toArray();
		// Keys arrive as strings; for a LongProp primary key each is parsed with Long.valueOf so
		// load matches the key type, and a non-numeric key throws NumberFormatException here.
		if(prop instanceof LongProp) {
			for(int i=0;i<pks.length;i++) {
				pks[i] = Long.valueOf(tpks.get(i));
			}
		}
		DynamicObject[] targetObjs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(targetEntityNumber));
		if(targetObjs==null||targetObjs.length<1) {
			logger.debug(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", targetEntityNumber,WfUtils.listToString(tpks, ",")));
			return new HashMap<>();
		}
		// The three parameters are read without null checks; srcField must be present because
		// equals is called on it.
		String targetField = (String)extraParams.get(PARAM_TARGETFIELD);
		String srcEntityNumber = (String)extraParams.get(PARAM_SRCENTITY);
		String srcField = (String)extraParams.get(PARAM_SRCFIELD);
		boolean isLongProp =false;
		// The source key type is consulted only when srcField is "id"; any other field is compared
		// as a string. For example, with a LongProp key the value "1001" becomes 1001L.
		if(srcField.equals("id")) {
			ISimpleProperty srcPkProp = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
			isLongProp= srcPkProp instanceof LongProp || srcPkProp instanceof BigIntProp; 
		}
		
		List<Object> values =new ArrayList<>(16);
		// a field given as "entry.field" is read from every row of that entry
		String[]structure=null;
		// For example "entryentity.material" splits into ["entryentity","material"]; only the
		// first two segments are used.
		if(targetField.contains(".")) {
			structure = targetField.split("\\.");
		}
		
		for(DynamicObject targetObj:targetObjs) {
			if(structure!=null) {
				DynamicObjectCollection entry = targetObj.getDynamicObjectCollection(structure[0]);
				// Bills whose entry is missing or empty add no values.
				if(entry==null||entry.isEmpty())continue;
				for(DynamicObject obj:entry) {
					Object fv =obj.get(structure[1]);
					getRealFieldValue(isLongProp, values, fv);
				}
			}else {
				Object targetFieldVal = targetObj.get(targetField);
				getRealFieldValue(isLongProp, values, targetFieldVal);
			}
		}
		logger.debug(String.format("values[%s],srcfield[%s],srcet[%s]",WfUtils.listToString(values, ","),srcField,srcEntityNumber));
		Map<String ,Set<String>> ret =new HashMap<>(1);
		if(!values.isEmpty()) {
			QFilter filter =new QFilter(srcField,"in",values.toArray());//srcfield in target values
			// The Integer.MAX_VALUE bound leaves the number of matched keys effectively unlimited.
			List<Object> rpks = QueryServiceHelper.queryPrimaryKeys(srcEntityNumber, new QFilter[] {filter}, null, Integer.MAX_VALUE);
			// Keys are turned into strings so both directions return the same map shape, keyed by
			// the queried entity number.
			Set<String> retSet =new HashSet<>(rpks.size());
			for(Object p:rpks) {
				retSet.add(String.valueOf(p));
			}
			ret.put(srcEntityNumber, retSet);;
		}else {
			logger.debug("从目标单中获取value为空。");
		}
		return ret;
	}
 
	/**
	 * Appends one normalized value: null is skipped, a referenced DynamicObject is replaced by its
	 * primary key, then the value becomes a Long or a String. A parse failure is logged and the
	 * value dropped instead of aborting. For example, "abc" with isLongProp true is skipped, while
	 * 5 with isLongProp false is added as "5".
	 */
	private void getRealFieldValue(boolean isLongProp, List<Object> values, Object targetFieldVal) {
		if(targetFieldVal==null)return;
		Object value =targetFieldVal;
		if(value instanceof DynamicObject)value = ((DynamicObject) value).getPkValue();
		logger.debug(String.format("PkValue: %s",value));
		if(isLongProp) {
			if(value instanceof Long) values.add(value);
			else {
				try {
					value =Long.valueOf(String.valueOf(value));
					values.add(value);
				} catch (Exception e) {
					logger.error(WfUtils.getExceptionStacktrace(e));
				}
			}
		}else {
			value =String.valueOf(value);
			values.add(value);
		}
	}

	@Override
	public Map<String, Set<String>> getDirectTargetBillBySrcBill(String srcEntityNumber, List<String> spks, Map<String, Object> extraParams) {
		if(spks.isEmpty())return new HashMap<>();
		ISimpleProperty prop = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey();
		Object[] pks =spks.toArray();
		// Same key conversion as the forward direction, keyed on the source entity's primary key
		// type.
		if(prop instanceof LongProp) {
			for(int i=0;i<pks.length;i++) {
				pks[i] = Long.valueOf(spks.get(i));
			}
		}
		DynamicObject[] srcObjs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(srcEntityNumber));
		if(srcObjs==null||srcObjs.length<1) {
			logger.warn(String.format("关联类型计算失败，找不到number为[%s]PK为[%s]的实体", srcEntityNumber,WfUtils.listToString(spks, ",")));
			return new HashMap<>();
		}
		String targetField = (String)extraParams.get(PARAM_TARGETFIELD);
		String targetEntityNumber = (String)extraParams.get(PARAM_TARGETENTITY);
		String srcField = (String)extraParams.get(PARAM_SRCFIELD);		
		// The comparison type comes from the target field's property; for a dotted path only the
		// last segment is looked up, so "entry.srcbillid" looks up "srcbillid".
		Map<String,IDataEntityProperty> allFields =EntityMetadataCache.getDataEntityType(targetEntityNumber).getAllFields();
		String fieldForProp=targetField;
		if(fieldForProp.contains(".")) {
			String[] longFields = fieldForProp.split("\\.");
			fieldForProp=longFields[longFields.length-1];
		}
		IDataEntityProperty tProp =allFields.get(fieldForProp);
		boolean isLongProp = false;
		// Long comparison is used for LongProp, BigIntProp, or a base data reference whose id
		// property is a LongProp. A field not found gives null, which fails every instanceof, so
		// strings are used.
		isLongProp = tProp instanceof LongProp || tProp instanceof BigIntProp ||(tProp instanceof BasedataProp && ((BasedataProp) tProp).getRefIdProp() instanceof LongProp);		
		List<Object> srcFieldVals =new ArrayList<>(srcObjs.length);
		for(DynamicObject srcObj:srcObjs) {

			// srcField is read from the bill header only, with no entry path. A null value is not
			// skipped here: String.valueOf turns it into "null", while the Long branch fails to
			// parse it and logs the error.
			Object srcFieldVal = srcObj.get(srcField);
			if(srcFieldVal instanceof DynamicObject)srcFieldVal = ((DynamicObject) srcFieldVal).getPkValue();
			if(isLongProp) {
				if(srcFieldVal instanceof Long) {
					srcFieldVals.add(srcFieldVal);
				}else {
					try {
						srcFieldVal =Long.valueOf(String.valueOf(srcFieldVal));
						srcFieldVals.add(srcFieldVal);
					}catch (Exception e) {
						logger.error(WfUtils.getExceptionStacktrace(e));
					}
				}
			}else {
				srcFieldVal = String.valueOf(srcFieldVal);
				srcFieldVals.add(srcFieldVal);
			}
			logger.debug(""+srcFieldVal);
		}
		logger.debug(String.format("srcfv:%s",WfUtils.listToString(srcFieldVals, ",")));
		
		Map<String ,Set<String>> ret =new HashMap<>(1);
		if(!srcFieldVals.isEmpty()) {
			QFilter filter =new QFilter(targetField,"in",srcFieldVals);
			String filterJson = (String)extraParams.get(PARAM_FILTERGRIDAP);

			// When a filter JSON is given it is deserialized, built against the target entity's
			// metadata and ANDed onto the IN filter, so only target bills meeting both conditions
			// are returned.
			if(WfUtils.isNotEmpty(filterJson)) {
				FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
				FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(targetEntityNumber),
						filterCondition);
				filterBuilder.buildFilter(false);
				filter.and(filterBuilder.getQFilter());
			}
			List<Object> rpks = QueryServiceHelper.queryPrimaryKeys(targetEntityNumber, new QFilter[] {filter}, null, Integer.MAX_VALUE);
			Set<String> retSet =new HashSet<>(rpks.size());
			for(Object p:rpks) {
				retSet.add(String.valueOf(p));
			}
			ret.put(targetEntityNumber, retSet);;
		}else {
			logger.debug("从源单中获取value为空。");
		}
		return ret;
	}
}

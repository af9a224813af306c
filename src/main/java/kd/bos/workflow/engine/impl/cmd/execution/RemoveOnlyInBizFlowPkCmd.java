/*
 * Keeps the entities of a key-to-entity map whose business keys are not covered only by BizFlow
 * rows in t_wf_execution. getTotal supplies the keys, and createSQL and createParameter build an
 * IN query with one placeholder per key of a sublist. handleResult records a marker per key in
 * onlyBizFlow, which afterHandlerRet reads to fill the result. So afterHandlerRet gives a correct
 * result only after every row has been handled.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/**
 * 过滤掉在 t_wf_execution 中只存在 BizFlow 流程的单据，其余单据保留
 */
public class RemoveOnlyInBizFlowPkCmd extends AbstractBatchQueryCmd<Collection<ExtendedDataEntity>> {
	
	/**
	 * Holds the map passed to the constructor; its keys are the business keys queried.
	 */
	private Map<String, ExtendedDataEntity> inCacheEntitys = null;
	
	/**
	 * Marker per key: "1" once any AuditFlow row is seen, "2" when only BizFlow rows have been
	 * seen.
	 */
	private Map<String, String> onlyBizFlow = null;
	
	public RemoveOnlyInBizFlowPkCmd(Map<String, ExtendedDataEntity> notInCacheEntitys){
		this.inCacheEntitys = notInCacheEntitys;
		this.onlyBizFlow = new HashMap<String, String>();
	}

	@Override
	protected void handleResult(Collection<ExtendedDataEntity> ret, Row r) {
		String pk = r.getString("pk");
    	String pType = r.getString("pType");
    	
    	// An AuditFlow row overwrites an earlier "2"; a BizFlow row never overwrites "1"; so rows
    	// BizFlow then AuditFlow end as "1". Other types set nothing.
    	if(ModelType.AuditFlow.name().equalsIgnoreCase(pType)) {
    		this.onlyBizFlow.put(pk, "1");
    	} else if(ModelType.BizFlow.name().equalsIgnoreCase(pType)){
    		if(this.onlyBizFlow.get(pk) == null) {
    			this.onlyBizFlow.put(pk, "2");
    		}
    	}
	}

	@Override
	protected void afterHandlerRet(Collection<ExtendedDataEntity> ret) {
		Iterator<Map.Entry<String, ExtendedDataEntity>> iter = this.inCacheEntitys.entrySet().iterator();
		
		while(iter.hasNext()) {
			Map.Entry<String, ExtendedDataEntity> entry = iter.next();
			
			// Keeps keys with no marker (no rows, or only other types) or with "1"; only "2" is
			// dropped.
			if(this.onlyBizFlow.get(entry.getKey()) == null 
					|| !"2".equalsIgnoreCase(this.onlyBizFlow.get(entry.getKey()))) {
				ret.add(this.inCacheEntitys.get(entry.getKey()));
			}
		}
	}

	@Override
	protected Object[] createParameter(List<String> subList) {
		// Copies the keys in order, so each value matches its placeholder.
		Object[] params = new Object[subList.size()];
		int i=0;
		for(String t : subList) {
			params[i] = t;
			i++;
		}
		return params;
	}

	@Override
	protected String createSQL(List<String> subList) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(" select FBUSINESSKEY pk,FPROCESSTYPE pType")
          .append(" from t_wf_execution")
          .append(" where  FBUSINESSKEY in (");
       
        // For three keys this yields "in ( ?, ?, ?)".
        int length = subList.size();
        for (int i = 0; i < length; i++) {
            sb.append(" ?");
            if (i != length - 1) {
                sb.append(',');
            }
        }
        sb.append(')');
        return sb.toString();
	}

	@Override
	protected Collection<String> getTotal() {
		return this.inCacheEntitys.keySet();
	}

	@Override
	protected Collection<ExtendedDataEntity> createRet() {
		return new ArrayList<ExtendedDataEntity>();
	}
}

/*
 * Finds which of the given business keys still have job records in the created, received or
 * executing state in t_wf_jobrecord. The key list is the total handed to the base class. Each
 * sub-list becomes an IN query with one placeholder per key. The matching fbusinesskey values are
 * collected into a plain ArrayList.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Row;

/**
 * 
 * 查询业务主键对应的未完成job记录
 *
 */
public class QueryBizJobsCmd extends AbstractBatchQueryCmd<List<String>> {

	private List<String> businesskeys;

    public QueryBizJobsCmd(String routeKey, List<String> businesskeys) {
		this.businesskeys = businesskeys;
		// routeKey is an inherited field, set here for the base class to use.
		this.routeKey = routeKey;
	}

	@Override
    protected void handleResult(List<String> ret,Row r){
        // There is no DISTINCT in the query, so a key with several unfinished job rows is added
        // once per row and the list can hold duplicates.
        ret.add(r.getString("businesskey"));
    }
    
	@Override
    protected Object[] createParameter(List<String> subList) {
        Object[] params = new Object[subList.size()];
        
        int i=0;
        for (String t: subList) {
            params[i] = t;
            i++;
        }
        return params;
    }
	@Override
    protected String createSQL(List<String> subList) {
        StringBuilder sb = new StringBuilder();
        sb.append(" select fbusinesskey businesskey from ")
        .append("t_wf_jobrecord");
        sb.append(" where fbusinesskey in (");
        
        int length = subList.size();
        for (int i = 0; i < length; i++) {
            sb.append(" ?");
            if (i != length -1) {
                sb.append(',');
            }
        }
        sb.append(')');
        // Only these three state values count as unfinished, and a row in any other fstate is left
        // out.
        sb.append(" and fstate in ('created','received','executing')");
        
        return sb.toString();
        
    }
	@Override
    protected Collection<String> getTotal() {
        return this.businesskeys;
    }
    
    @Override
	protected List<String> createRet() {
		 return new ArrayList<String>();
	}
}

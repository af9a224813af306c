/*
 * Pages through process definitions and attaches each one's start-condition text. execute queries
 * wf_processdefinition with the caller's filters and sort order. It then loads conditional rules
 * of the three start-up rule types into a hash table keyed by procdefid and hash-joins them on the
 * definition id. The joined rows are converted to a plain collection using start and limit, so
 * paging is applied after the join and sort.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *  分页查询流程定义数据，并关联启动条件
 */
public class GetProcessDefinitionDataCmd implements Command<DynamicObjectCollection>,Serializable {

	private static final long serialVersionUID = -2827671076671133003L;
	private int start;
	private int limit;
	private List<QFilter> qFilters;
	private String orderBy;
	
	
	public GetProcessDefinitionDataCmd(int start,int limit,List<QFilter> qFilters,
					String orderBy) {
		this.start = start;
		this.limit = limit;
		this.qFilters = qFilters;
		this.orderBy = orderBy;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		DynamicObjectCollection ret = null;
		String fields = "id,key,businessid,name,type,primarysubprocess,entrabillid.name entrabillname,orgunitid.name orgunitname,versionstate,version,description,enable,publishname,createdate,versiondesc";
		ORM orm = ORM.create();
		String[] order;
		// A comma-separated orderBy such as "version desc,name" becomes one sort expression per
		// element; null or empty falls back to newest createdate first.
		if(orderBy!=null && !orderBy.equals("")){
			order = orderBy.split(",");
		}else{
			order = new String[1];
			order[0] = "createdate desc";
		}
		List<String> types = Arrays.asList(ConditionalRuleType.processStartUp.toString(),ConditionalRuleType.bpmProcStartUp.toString(),ConditionalRuleType.eventStartUp.toString());
		
		try ( DataSet pdDS = orm.queryDataSet(createAlgoKey(), "wf_processdefinition", fields, qFilters == null?null:qFilters.toArray(new QFilter[0])).orderBy(order) ) {
            String sql = "procdefid, showtext startcondition";
            QFilter q = new QFilter("type","in",types);
            HashTable conditionalRuleTable = orm.queryDataSet(createAlgoKey(), "wf_conditionalrule", sql, new QFilter[]{q}).toHashTable("procdefid");
            try( DataSet ds = pdDS.hashJoin(conditionalRuleTable, "id", new String[]{"startcondition"}, true).selectLeftFields(new String[]{"id","key","businessid","name","type","primarysubprocess","entrabillname","orgunitname","versionstate","version","description","enable","publishname","createdate","versiondesc"}).finish() ){
                ret = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
            }
        }
		return ret;
	}
	
	@SuppressWarnings("restriction")
    protected String createAlgoKey(){
        // Stack index 2 is the caller of createAlgoKey, since index 0 is getStackTrace and index 1
        // is this method. From execute, the key becomes "bos.wf." plus the class name plus
        // ".execute".
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        return new StringBuffer().append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName).toString();
    }

}

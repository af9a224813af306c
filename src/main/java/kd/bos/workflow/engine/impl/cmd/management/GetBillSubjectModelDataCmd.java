package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * One page of the bill subject models (the subject and page settings of the bills workflows run
 * on), read from the given entity with the filters and order asked for.
 */
public class GetBillSubjectModelDataCmd implements Command<DynamicObjectCollection>, Serializable {

	private static final long serialVersionUID = 1L;

	private String formKey;
	private int startRow;
	private int pageRowCnt;
	private List<QFilter> filters;
	private String sortString;

	public GetBillSubjectModelDataCmd(String formKey, int startRow, int pageRowCnt, List<QFilter> filters,
			String sortString) {
		this.formKey = formKey;
		this.startRow = startRow;
		this.pageRowCnt = pageRowCnt;
		this.filters = filters;
		this.sortString = sortString;
	}

	@Override
	public DynamicObjectCollection execute(CommandContext commandContext) {
		String fields = commandContext.getBillSubjectModelEntityManager().getSelectFields();
		QFilter[] qFilters = filters == null ? new QFilter[0] : filters.toArray(new QFilter[filters.size()]);
		try (DataSet ds = ORM.create().queryDataSet("wf.engine.GetBillSubjectModelDataCmd", formKey, fields, qFilters,
				sortString, startRow, pageRowCnt)) {
			return ORM.create().toPlainDynamicObjectCollection(ds);
		}
	}
}

package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * How many bill subject models of the given entity match the filters.
 */
public class GetBillSubjectModelCountCmd implements Command<Integer>, Serializable {

	private static final long serialVersionUID = 1L;

	private String formKey;
	private QFilter[] filters;

	/**
	 * withExtraCtrl comes from the service signature; this count adds no further control.
	 */
	public GetBillSubjectModelCountCmd(String formKey, QFilter[] filters, boolean withExtraCtrl) {
		this.formKey = formKey;
		this.filters = filters;
	}

	@Override
	public Integer execute(CommandContext commandContext) {
		return ORM.create().count("wf.engine.GetBillSubjectModelCountCmd", formKey, filters);
	}
}

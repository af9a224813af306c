/*
 * Computes the next numeric suffix for a model key. It builds the prefix Proc_<billNumber>_audit_
 * from the supplied map and reads the key column of each wf_model row with the given entraBillId.
 * It returns one more than the largest integer that follows the prefix. Keys that do not start
 * with the prefix, or whose remainder is not an integer, are skipped, so with no match the result
 * is 1.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GenerateModelAutoKeyNumberCMD implements Command<Integer>, Serializable {
	private static final long serialVersionUID = -7450848010247621345L;
	private Map<String, String> modelInfoMap;

	public GenerateModelAutoKeyNumberCMD(Map<String, String> modelInfoMap) {
		this.modelInfoMap = modelInfoMap;
	}

	public Integer execute(CommandContext commandContext) {
		// The map supplies billNumber and entraBillId; without it there is nothing to build the
		// prefix or filter from.
		if (this.modelInfoMap == null) {
			throw new WFIllegalArgumentException("modelInfoMap is null");
		}

		String preNumber = createAutoKeyPre(this.modelInfoMap.get("orgUnitNumber"), this.modelInfoMap.get("billNumber"));
		int autoKeyNumber = 0;

		int index = 0;

		String fields = "key";
		QFilter qEntraBillId = new QFilter("entrabillid", "=", this.modelInfoMap.get("entraBillId"));

		ORM orm = ORM.create();
		try (DataSet ds = orm.queryDataSet(createAlgoKey(), "wf_model", fields, new QFilter[] { qEntraBillId });) {
			Iterator<Row>  rows = ds.iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				String key = (String) row.get("key");

				// Only a key that begins with the prefix counts: Proc_X_audit_7 yields 7, while a
				// key holding the prefix later in the string gives a non-zero index and is
				// ignored.
				index = key.indexOf(preNumber);
				if (index == 0) {
					String number = key.substring(index + preNumber.length());
					// A suffix such as 7a fails to parse and is silently skipped, so one malformed
					// key does not stop the scan.
					try {
						if (Integer.parseInt(number) > autoKeyNumber) {
							autoKeyNumber = Integer.parseInt(number);
						}

					} catch (NumberFormatException numberFormatException) {
					}
				}
			}
		}

		// If the existing suffixes are 3 and 12, the result is 13.
		return Integer.valueOf(autoKeyNumber + 1);
	}

	protected String createAlgoKey() {
		// Index 2 of the stack trace is the method that called this one, so the algo key ends with
		// the caller's name, for example bos.wf.<class name>.execute.
		String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
		return new StringBuffer().append("bos.wf.").append(getClass().getName()).append(".").append(methodName).toString();
	}

	private String createAutoKeyPre(String orgUnitNumber, String billNumber) {
		return "Proc_" + billNumber + "_audit_";
	}
}

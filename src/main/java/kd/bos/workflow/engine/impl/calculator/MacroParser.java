/*
 * Contract for turning a macro into a value for an execution; parsers without display names return
 * an empty LocaleString.
 */
package kd.bos.workflow.engine.impl.calculator;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

@FunctionalInterface
public interface MacroParser {

	public Object parseMacro(ExecutionEntity execution);

	public default ILocaleString getAssigneeNames(ExecutionEntity execution) {
		return new LocaleString("");
	}

}

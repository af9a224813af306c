/*
 * Declares the single-method contract that turns a bill's subject models, business key, entity
 * number and variable scope into a localized subject.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.bpmn.model.BillSubjectModel;
import kd.bos.workflow.engine.delegate.VariableScope;

@FunctionalInterface
public interface BillSubjectCalculator {

    ILocaleString getSubjectByBillSubjectModel(List<BillSubjectModel> billSubjectModels, String businessKey,
            String entityNumber, VariableScope scope);
}

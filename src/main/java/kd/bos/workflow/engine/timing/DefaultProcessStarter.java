/*
 * Supplies bill data for ordinary timed starts. Each run creates and saves one new record of the
 * entity bound to the definition and returns it with the definition's creator as initiator.
 */
package kd.bos.workflow.engine.timing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class DefaultProcessStarter extends AbstractProcessStarter {

    @Override
    protected List<StartProcessBillInfo> getStartProcessBillInfos(ProcessDefinitionEntity processDefinition,
        FlowElement startElement) {

        List<StartProcessBillInfo> billInfos = new ArrayList<>();
        String entityNumber = processDefinition.getEntraBill();

        // 单据数据
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
        // The record is saved before its primary key is read for the business key.
        SaveServiceHelper.save(new DynamicObject[] {dynObj});

        // 单据数据对应的业务主键
        String businessKey = String.valueOf(dynObj.getPkValue());

        StartProcessBillInfo billInfo = new StartProcessBillInfo();
        billInfo.setEntityNumber(entityNumber);
        billInfo.setBusinessKey(businessKey);
        // 流程发起人为流程创建人
        billInfo.setInitiator(String.valueOf(processDefinition.getCreatorId()));
        // The returned list always holds this one record, so each timed run that reaches the start
        // loop starts one instance.
        billInfos.add(billInfo);

        return billInfos;
    }

}

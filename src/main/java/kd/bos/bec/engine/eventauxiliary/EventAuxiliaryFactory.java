/*
 * Maps an auxiliary type name to a newly created auxiliary instance, one per call. Unknown names
 * raise KDBizException; a null name makes the String switch throw NullPointerException.
 */
package kd.bos.bec.engine.eventauxiliary;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.exception.WFErrorCode;

public class EventAuxiliaryFactory {

    public static IEventAuxiliary getEventAuxiliary(String type) {
        switch (type) {
            case "entityEvent":
                return new EntityEventAuxiliary();
            case "jsonEvent":
                return new JsonEventAuxiliary();
            default:
                throw new KDBizException(WFErrorCode.eventArgsParseJsonError(), new Object[]{String.format(ResManager.loadKDString("无法找到type为“%s”的事件辅助类。", "EventAuxiliaryFactory_0", "bos-wf-engine", new Object[0]), type)});
        }
    }
}

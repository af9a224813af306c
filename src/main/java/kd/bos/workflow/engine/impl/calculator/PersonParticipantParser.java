/*
 * Turns a participant model's comma-separated "value" string into a list of user IDs. Both
 * IWorkflowPlugin overloads pass no variable scope or bill. The four-argument overload loads the
 * bill with WfUtils.findBusinessObject and passes the scope along, so "{proc...}" tokens can be
 * evaluated through ExpressionCalculatorUtil. Each call writes its resolved IDs to the RunTimeLog
 * as one block. Any failure is rethrown as a KDException with participantParseError. One shared
 * instance is created eagerly and handed out by getInstance.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.impl.log.ParticipantParseProcess;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 个人工作组类型的参与者的解析器
 */
public class PersonParticipantParser implements IWorkflowPlugin {
    /**
     * Used only to record expression results that are not plain digit strings.
     */
    private Log log = LogFactory.getLog(this.getClass());

    private static PersonParticipantParser uniqueInstance = new PersonParticipantParser();

    protected static PersonParticipantParser getInstance() {
        return uniqueInstance;
    }

    @Override
    public List<Long> calcUserIds(DynamicObject pme, String entityNumber, String businessKey) {
        return getUserIdsForPersonParticipant(pme);
    }

    @Override
    public List<Long> calcUserIds(DynamicObject pme, String entityNumber, DynamicObject businessModel) {
        return getUserIdsForPersonParticipant(pme);
    }

    /**
     * This is the only entry point that supplies a variable scope, so expression tokens resolve to
     * IDs only when called through here.
     */
    public List<Long> calcUserIds(VariableScope variableScope, DynamicObject pme, String entityNumber, String businessKey) {
        return getUserIdsForPersonParticipant(variableScope, pme, WfUtils.findBusinessObject(businessKey, entityNumber));
    }

    /**
     * Both IWorkflowPlugin overloads land here with no variable scope and no bill, so "{proc...}"
     * expressions are never evaluated; they are skipped and only literal IDs are returned.
     */
    private List<Long> getUserIdsForPersonParticipant(DynamicObject pme) {
        return getUserIdsForPersonParticipant(null, pme, null);
    }

    private List<Long> getUserIdsForPersonParticipant(VariableScope variableScope, DynamicObject pme, DynamicObject bill) {
        List<Long> list = new ArrayList<>();
        try {
            // For example, "1001, ${proc.x},1001,,1002" is split on commas, and each token is
            // trimmed before it is classified.
            String[] ids = pme.getString("value").split(",");
            for (int j = 0; j < ids.length; j++) {
                String id = ids[j].trim();

                // The pattern is an optional "$", then "{", optional spaces, "proc." and at least
                // one character up to the first "}". Both "${proc.startUser}" and "{ proc.a}"
                // match. The "$" is stripped before the token is evaluated.
                if (id.matches("\\$?\\{\\s*proc\\..+?\\}")) {
                    String personId = variableScope == null ? null : ExpressionCalculatorUtil.contentParser(id.replace("$", ""), bill, variableScope, false);
                    // Only unsigned digit strings are accepted. Without a scope, personId is null,
                    // so the token is logged and skipped. Expression results are added without the
                    // duplicate check applied to literals.
                    if (personId != null && personId.matches("\\d+")) {
                        list.add(Long.valueOf(personId));
                    } else {
                        log.debug(String.format("person expression value (%s) not a valid ID format.", personId));
                    }
                } else if (!id.isEmpty() && !list.contains(Long.valueOf(id)))
                    list.add(Long.valueOf(id));
            }
            // The block shows either the NULL description for an empty list or the substituted
            // user names. It is opened and closed immediately.
            RunTimeLog.get().createBlock(String
                    .format(ParticipantParseProcess.PERSONRE.getDesc(), list.size() == 0 ? ParticipantParseProcess.NULL.getDesc() : RunTimeLog.get()
                            .collectAndSubstitution(list, "user")));
            RunTimeLog.get().endBlock();
            return list;
        } catch (Exception e) {
            // Only the exception message is carried into the KDException; the original exception
            // is not chained.
            throw new KDException(WFErrorCode.participantParseError(), new Object[]{e.getMessage()});
        }
    }
}

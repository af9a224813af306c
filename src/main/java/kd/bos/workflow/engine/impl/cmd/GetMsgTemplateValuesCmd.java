/*
 * Fills a message template expression from a business object and a variable scope, and returns
 * only the parsed text. A command built from a business key and entity number loads the object at
 * execute time and parses with user formatting on. A command given an object first lets
 * addSubjectParam add the task's current subject to param under parsesubject. Both paths set the
 * transient scope variable isfrommsg before parsing.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityImpl;

public class GetMsgTemplateValuesCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = -507224618120671233L;
    private String expression;
    private DynamicObject dynamicObject;
    /**
     * Being transient, scope and param are dropped when the command is serialized.
     */
    private transient VariableScope scope;
    private transient Map<String, Object> param;
    private boolean userFormat;

    private String businessKey;
    private String entityNumber;

    private static final String MESSAGESENDERID = "messageSenderId";

    private static final String LANG = "lang";
    private static final String PARSESUBJECT = "parsesubject";
    private static final String GLANG = "GLang";

    public GetMsgTemplateValuesCmd(String expression, DynamicObject dynamicObject, VariableScope scope, Map<String, Object> param) {
        this.expression = expression;
        this.dynamicObject = dynamicObject;
        this.scope = scope;
        this.param = param;
        this.userFormat = true;
    }

    /**
     * Here param stays null and userFormat false. The loading branch in execute passes true and
     * skips the subject step, so neither field is read on that path.
     */
    public GetMsgTemplateValuesCmd(String businessKey, String entityNumber, String expression, VariableScope scope) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.expression = expression;
        this.scope = scope;
    }

    @Override
    public String execute(CommandContext commandContext) {
        scope.setTransientVariable("isfrommsg", Boolean.TRUE);
        if (dynamicObject == null) {
            dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
            ExpressionParseResult expressionParseResult = ExpressionCalculatorUtil.msgContentParser(expression, dynamicObject, scope, param, true);
            return expressionParseResult.getParsedContent();
        }
        // The subject is added before parsing so that the template can draw on it.
        addSubjectParam(commandContext);
        ExpressionParseResult expressionParseResult = ExpressionCalculatorUtil.msgContentParser(expression, dynamicObject, scope, param, userFormat);
        return expressionParseResult.getParsedContent();
    }

    private void addSubjectParam(CommandContext commandContext) {
        // Nothing is added when there is no map, or when the caller already put a non-blank
        // subject in it.
        if (param == null || StringUtils.isNotBlank(param.get(PARSESUBJECT))) {
            return;
        }
        String subject = null;
        // Only these two scope types are read as entities; their id serves as the task id for the
        // lookup.
        if (scope instanceof TaskEntityImpl || scope instanceof HistoricIdentityLinkEntityImpl) {
            Long id = ((Entity) scope).getId();
            // A present messageSenderId must be a Long or the cast fails; absent, the lookup uses
            // a null user id.
            Long snederId = param.get(MESSAGESENDERID) != null ? (Long) param.get(MESSAGESENDERID) : null;
            List<HistoricIdentityLinkEntity> hisLinkEntity = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskIdUserId(id, snederId);
            // Only the first link counts, and only if its current subject is non-empty.
            if (hisLinkEntity != null && !hisLinkEntity.isEmpty() && WfUtils.isNotEmpty(hisLinkEntity.get(0).getCurrenSubject())) {
                ILocaleString currenSubject = hisLinkEntity.get(0).getCurrenSubject();
                String lang = param.get(LANG) != null ? (String) param.get(LANG) : RequestContext.get().getLang().toString();
                // Example: with param lang set but no item for that language in the subject, the
                // GLang item is taken. With lang absent, the request context language decides.
                subject = currenSubject.getItem(lang) != null ? currenSubject.getItem(lang) : currenSubject.getItem(GLANG);
                // The caller's own map is changed here.
                param.put(PARSESUBJECT, subject);
            }
        }
    }
}

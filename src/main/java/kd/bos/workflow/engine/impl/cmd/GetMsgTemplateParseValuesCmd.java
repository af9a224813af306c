/*
 * Parses a message template expression against a business object and a variable scope, and returns
 * the full ExpressionParseResult. When the command was built from a business key and entity
 * number, execute first loads the object and parses with user formatting on. When an object was
 * given, addSubjectParam may first store the task's current subject in the param map under
 * parsesubject, so the parser can use it. Every run marks the scope with the transient variable
 * isfrommsg.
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

public class GetMsgTemplateParseValuesCmd implements Command<ExpressionParseResult>, Serializable {

    private static final long serialVersionUID = -507224618120671233L;
    private String expression;
    private DynamicObject dynamicObject;
    /**
     * scope and param are transient, so a serialized command carries only the expression, object,
     * keys and flag.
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

    public GetMsgTemplateParseValuesCmd(String expression, DynamicObject dynamicObject, VariableScope scope, Map<String, Object> param) {
        this.expression = expression;
        this.dynamicObject = dynamicObject;
        this.scope = scope;
        this.param = param;
        this.userFormat = true;
    }

    public GetMsgTemplateParseValuesCmd(String expression, DynamicObject dynamicObject, VariableScope scope, Map<String, Object> param, boolean userFormat) {
        this.expression = expression;
        this.dynamicObject = dynamicObject;
        this.scope = scope;
        this.param = param;
        this.userFormat = userFormat;
    }

    /**
     * Leaves param null and userFormat false. execute's loading branch passes true for formatting
     * itself and never calls addSubjectParam.
     */
    public GetMsgTemplateParseValuesCmd(String businessKey, String entityNumber, String expression, VariableScope scope) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
        this.expression = expression;
        this.scope = scope;
    }

    @Override
    public ExpressionParseResult execute(CommandContext commandContext) {
        scope.setTransientVariable("isfrommsg", Boolean.TRUE);
        if (dynamicObject == null) {
            dynamicObject = WfUtils.findBusinessObject(businessKey, entityNumber);
            return ExpressionCalculatorUtil.msgContentParser(expression, dynamicObject, scope, param, true);
        }
        addSubjectParam(commandContext);
        return ExpressionCalculatorUtil.msgContentParser(expression, dynamicObject, scope, param, userFormat);
    }

    private void addSubjectParam(CommandContext commandContext) {
        // A non-blank parsesubject supplied by the caller wins, and with no map there is nowhere
        // to put the subject.
        if (param == null || StringUtils.isNotBlank(param.get(PARSESUBJECT))) {
            return;
        }
        String subject = null;
        // Only task and historic identity link scopes supply an id that is used as the task id for
        // the link lookup.
        if (scope instanceof TaskEntityImpl || scope instanceof HistoricIdentityLinkEntityImpl) {
            Long id = ((Entity) scope).getId();
            // messageSenderId must be a Long when present; when it is absent, the lookup runs with
            // a null user id.
            Long snederId = param.get(MESSAGESENDERID) != null ? (Long) param.get(MESSAGESENDERID) : null;
            List<HistoricIdentityLinkEntity> hisLinkEntity = commandContext.getHistoricIdentityLinkEntityManager().findHistoricIdentityLinksByTaskIdUserId(id, snederId);
            // Only the first link is used, and only when its subject is non-empty.
            if (hisLinkEntity != null && !hisLinkEntity.isEmpty() && WfUtils.isNotEmpty(hisLinkEntity.get(0).getCurrenSubject())) {
                ILocaleString currenSubject = hisLinkEntity.get(0).getCurrenSubject();
                // Language comes from param lang, else the request's language. If the subject has
                // no item for it, the GLang item is used instead, and that item may itself be
                // null.
                String lang = param.get(LANG) != null ? (String) param.get(LANG) : RequestContext.get().getLang().toString();
                subject = currenSubject.getItem(lang) != null ? currenSubject.getItem(lang) : currenSubject.getItem(GLANG);
                // This writes into the caller's map, so the resolved subject stays visible to the
                // caller after execute.
                param.put(PARSESUBJECT, subject);
            }
        }
    }
}

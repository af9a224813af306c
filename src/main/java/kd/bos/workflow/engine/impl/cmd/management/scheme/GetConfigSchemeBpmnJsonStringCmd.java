/*
 * Returns a configuration scheme's BPMN JSON as text in the language of the current request.
 * execute loads the scheme and, when a state was given, returns null unless the scheme is in that
 * state. A scheme for which isAcquiescence() is true returns its own localized resource. Any other
 * scheme goes through getSchemeBpmnJsonString, which treats the scheme's resource as a patch on
 * its parent scheme's localized resource and applies it with BpmnDiffUtil when the patch is not
 * empty. An IOException while parsing is rethrown as a KDBizException that names the scheme.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;

public class GetConfigSchemeBpmnJsonStringCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;

    private Log log = LogFactory.getLog(getClass());

    private Long schemeId;

    /**
     * Optional state the scheme must be in; null turns the check off.
     */
    private String state;

    public GetConfigSchemeBpmnJsonStringCmd(Long schemeId, String state) {
        this.schemeId = schemeId;
        this.state = state;
    }

    @Override
    public String execute(CommandContext commandContext) {
        DynamicConfigSchemeEntity scheme = commandContext.getDynamicConfigSchemeEntityManager().findById(this.schemeId);
        // A non-null state that differs from the scheme's state yields null instead of JSON, so
        // callers that pass a state must handle a null result.
        if (this.state != null && !this.state.equals(scheme.getState())) {
            return null;
        }
        log.debug(String.format("获取方案%s[%s]的资源！", scheme.getNumber(), scheme.getId()));
        // These schemes hold complete JSON themselves, so no parent is loaded and nothing is
        // merged.
        if (scheme.isAcquiescence()) {
            ResourceEntity resource = commandContext.getResourceEntityManager().findById(scheme.getJsonResourceId());
            // The language comes from the current RequestContext and selects which language's text
            // the resource data is returned in.
            String lang = RequestContext.get().getLang().toString();
            return ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
        } else {
            return this.getSchemeBpmnJsonString(commandContext, scheme);
        }
    }

    /**
     * Only the direct parent's resource is used as the base; it is read as stored and is not
     * merged with any further parent.
     */
    private String getSchemeBpmnJsonString(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ResourceEntity patchResource = resourceManager.findById(scheme.getJsonResourceId());

        DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager()
            .findById(scheme.getParentSchemeId());
        ResourceEntity resource = resourceManager.findById(parentScheme.getJsonResourceId());
        try {
            String lang = RequestContext.get().getLang().toString();
            String sourceJson = ExtractMultiLanguageWordsUtil.getMultiLanguageResourceData(resource, lang);
            // Emptiness is tested on the raw patch data, while the patch actually applied is its
            // localized form.
            if (!BpmnModelUtil.isEmptyResource(patchResource.getData())) {
                String content =
                    ExtractMultiLanguageWordsUtil.getMultiLanguagePatchResourceData(patchResource, lang);
                // readTree can throw an IOException, which is turned into the business exception
                // below.
                JsonNode source = new ObjectMapper().readTree(sourceJson);
                log.debug(String.format("方案%s[%s]合并差量: %s", scheme.getNumber(), scheme.getId(), content));
                JsonNode target = BpmnDiffUtil.applyPatch(source, content);
                log.debug(String.format("方案[%s]合并后的JSON: %s", scheme.getId(), target));
                return target.toString();
            }
            log.debug(String.format("方案%s[%s]没有差量!", scheme.getNumber(), scheme.getId()));
            // When there is no patch, the parent's localized JSON is returned unchanged.
            return sourceJson;
        } catch (IOException e) {
            // The message keeps the scheme number, the id and the parser's reason; the original
            // exception is not attached as the cause.
            throw new KDBizException(
                String.format(ResManager.loadKDString("获取方案%1$s“%2$s”的资源出错，原因：%3$s。",
                    "GetConfigSchemeBpmnJsonStringCmd_1", "bos-wf-engine", new Object[0]), scheme.getNumber(),
                    scheme.getId(), e.getMessage()));
        }
    }
}

/*
 * Turns a stored processing-page setting into a display label. convert hands the value to
 * translate. translate maps three built-in page numbers to fixed localized labels. Any other value
 * is looked up as a form number in bos_formmeta, and the raw value is shown if nothing is found.
 */
package kd.bos.workflow.bpmn.model.property.semantic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public  class ProcessingPageSemanticizer implements Semanticizer {
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    /**
     * The three built-in page numbers, each mapped to its own localized label in translate.
     */
    private final static String WF_APPROVALPAGE_BAC = "wf_approvalpage_bac";
    private final static String WF_APPROVALPAGEMOBILE_BAC = "wf_approvalpagemobile_bac";
    private final static String WF_APPROVALPAGE_MOB = "wf_approvalpage_mob";

    public ProcessingPageSemanticizer(String path){
        this.path = path;
    }
    @Override
    public String convert(String value, String attributeName) {
        // attributeName plays no part, so the result depends only on value.
        return translate(value);
    }

    @Override
    public String translate(String prop) {
        // A null value returns here because a switch on a null String would throw.
        if(prop == null) {
            return null;
        }
        switch (prop) {
            case WF_APPROVALPAGE_BAC:
                return ResManager.loadKDString("PC端处理页面","ProcessingPageSemanticizer_1","bos-wf-engine", new Object[0]);
            case WF_APPROVALPAGEMOBILE_BAC:
                return ResManager.loadKDString("默认审批页面","ProcessingPageSemanticizer_2","bos-wf-engine", new Object[0]);
            case WF_APPROVALPAGE_MOB:
                return ResManager.loadKDString("新版审批页面","ProcessingPageSemanticizer_3","bos-wf-engine", new Object[0]);
            default:
                // Any other value is treated as the number of a custom form.
                return getCustomProcessPageName(prop);
        }
    }

    private String getCustomProcessPageName( String prop) {
        // Loads only the name field of bos_formmeta rows whose number equals prop.
        QFilter[] filters = new QFilter[]{new QFilter("number", "=", prop)};
        DynamicObject[] forms = BusinessDataServiceHelper.load("bos_formmeta", "name", filters);
        if (WfUtils.isNotEmptyForArrays(forms)) {
            // When several rows match, the first row's name in the current locale is used.
            return forms[0].getLocaleString("name").getLocaleValue();
        }
        // With no matching form, the raw number is shown unchanged.
        return prop;
    }
}

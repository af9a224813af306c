/*
 * Describes a flow node that runs a service task for an entity. It holds the entity id, name and
 * number, how the entity is fetched, a template name, the service to call, and lists of input and
 * output parameters. clone fills a new node through setValues, which clones the service and every
 * parameter. copy(DuplicateModel) rewrites only the input parameters and then delegates to the
 * inherited copy.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class AutoMicroServiceTask extends FlowNode {

    private String entityId; // 单据Id
    private String entityName;// 单据名称
    private String entityNumber; // 单据Number
    private String fetchType; // 单据获取方式
    private AutoService autoService;
    private String template; // 模板（QueryDataAutoTask、CalculateAutoTask …）
    /**
     * Both lists start out empty rather than null, so the getters return a list unless a setter
     * was given null.
     */
    private List<InParameter> inParams = new ArrayList<InParameter>();
    private List<Parameter> outParams = new ArrayList<Parameter>();

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<InParameter> getInParams() {
        return inParams;
    }

    public void setInParams(List<InParameter> inParams) {
        this.inParams = inParams;
    }

    public List<Parameter> getOutParams() {
        return outParams;
    }

    public void setOutParams(List<Parameter> outParams) {
        this.outParams = outParams;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public AutoService getAutoService() {
        return autoService;
    }

    public void setAutoService(AutoService autoService) {
        this.autoService = autoService;
    }

    @Override
    public AutoMicroServiceTask clone() {
        AutoMicroServiceTask clone = new AutoMicroServiceTask();
        clone.setValues(this);
        return clone;
    }

    /**
     * Runs super.setValues first, then copies the plain strings by reference. The service is
     * cloned only when the source has one. Otherwise the target keeps its current service, which
     * is null on a fresh clone.
     */
    public void setValues(AutoMicroServiceTask other) {
        super.setValues(other);
        setEntityId(other.getEntityId());
        setEntityName(other.getEntityName());
        setEntityNumber(other.getEntityNumber());
        setFetchType(other.getFetchType());
        setTemplate(other.getTemplate());

        if (other.getAutoService() != null) {
            setAutoService(other.getAutoService().clone());
        }

        List<InParameter> inParameters = other.getInParams();

        // A non-empty source list is replaced by a new list of clones. For example, three input
        // parameters give a list of capacity three holding three clones. A null or empty source
        // leaves the target's own list in place, so a fresh clone keeps its initial empty list and
        // never shares a list with the source.
        if (inParameters != null && !inParameters.isEmpty()) {
            List<InParameter> params = new ArrayList<InParameter>(inParameters.size());
            for (InParameter inParam : inParameters) {
                params.add(inParam.clone());
            }
            setInParams(params);
        }

        List<Parameter> outParameters = other.getOutParams();
        if (outParameters != null && !outParameters.isEmpty()) {
            List<Parameter> params = new ArrayList<Parameter>(outParameters.size());
            for (Parameter outParam : outParameters) {
                params.add(outParam.clone());
            }
            setOutParams(params);
        }
    }

    @Override
    public BaseElement copy(DuplicateModel model) {

        // Only input parameters are visited here; output parameters and the service are left for
        // the inherited copy, if it handles them at all.
        this.copyInParams(model);

        return super.copy(model);
    }

    private void copyInParams(DuplicateModel model) {

        List<InParameter> inParameters = this.getInParams();

        if (inParameters == null || inParameters.isEmpty()) {
            return;
        }

        // Each parameter's copy result is discarded, so only the changes it makes to itself take
        // effect.
        for (InParameter inParam : inParameters) {
            inParam.copy(model);
        }
    }
}

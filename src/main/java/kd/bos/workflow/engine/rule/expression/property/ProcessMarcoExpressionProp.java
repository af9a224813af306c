/*
 * Expression property that carries a process definition id and a process instance id beside its
 * inherited data, and sets its own prefix to "proc" when constructed.
 */
package kd.bos.workflow.engine.rule.expression.property;

public class ProcessMarcoExpressionProp extends ExpressionProperty {

    private Long prodefId;

    private Long proinstId;


    public Long getProdefId() {
        return prodefId;
    }

    public void setProdefId(Long prodefId) {
        this.prodefId = prodefId;
    }

    public Long getProinstId() {
        return proinstId;
    }

    public void setProinstId(Long proinstId) {
        this.proinstId = proinstId;
    }

    public ProcessMarcoExpressionProp(){
        setPrefix("proc");
    }
}

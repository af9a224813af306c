/*
 * Holds a bill subject setting on top of the basic element data. clone passes this model's
 * attributes and extension elements to the new model through its setters, and gives it a cloned
 * subject when one is set.
 */
package kd.bos.workflow.bpmn.model;

public class TaskModel extends BaseElement{
    private BillSubjectModel subject;

    @Override
    public TaskModel clone() {
        TaskModel taslModel = new TaskModel();
        taslModel.setAttributes(this.getAttributes());
        taslModel.setExtensionElements(this.getExtensionElements());

        if (this.getSubject() != null) {
            taslModel.setSubject(this.getSubject().clone());
        }

        return taslModel;
    }

    public BillSubjectModel getSubject() {
        return subject;
    }

    public void setSubject(BillSubjectModel subject) {
        this.subject = subject;
    }
}

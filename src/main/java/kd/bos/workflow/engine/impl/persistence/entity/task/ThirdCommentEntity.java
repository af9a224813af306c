/*
 * A comment that also records the external source system and source application it came from.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

public interface ThirdCommentEntity extends CommentEntity {

    public String getSourceSystem();
    public void setSourceSystem(String sourceSystem);
    public String getSourceApp();
    public void setSourceApp(String sourceApp);
}

/*
 * Plain in-memory holder of one rule operation; TaskCenterRuleEntityImpl creates these from entry
 * rows and writes their key, parameters and id back into rows.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

public class TaskCenterOperationMetaEntityImpl implements TaskCenterOperationMetaEntity {
    private String operationkey;
    private String operateparams;
    /**
     * Neither filled from nor written to entry rows by TaskCenterRuleEntityImpl, so it stays null
     * on operations built there.
     */
    private String EntryID;
    private String id;


    @Override
    public String getOperationkey() {
        return operationkey;
    }

    @Override
    public void setOperationkey(String operationkey) {
        this.operationkey = operationkey;
    }

    @Override
    public String getOperateparams() {
        return operateparams;
    }

    @Override
    public void setOperateparams(String operateparams) {
        this.operateparams = operateparams;
    }

    @Override
    public String getEntryID() {
        return EntryID;
    }

    @Override
    public void setEntryID(String entryID) {
        EntryID = entryID;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

}

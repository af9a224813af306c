/*
 * Lists the kinds of collected log. Each kind pairs the ILogItem class instantiated for its blocks
 * with the parser class that renders it, a localized description, and a flag for database storage.
 * RunTimeLog.init copies these values into each new LogContext. The setters change the shared enum
 * constant, so a change affects every later init.
 */
package kd.bos.workflow.engine.impl.log;

import kd.bos.workflow.engine.MultiLangEnumBridge;

public enum LogClassType {

    
    PARTICIPANT_LOG_BLOCK(LogBlock.class, "ParticipantParseLog", new MultiLangEnumBridge("参与人解析过程日志", "LogClassType_0","bos-wf-engine"),ParseLog.class,true),

    ADDRESS_PROCEDURE_LOG_BLOCK(LogBlock.class, "AddressProcedure", new MultiLangEnumBridge("流程寻址过程日志", "LogClassType_1","bos-wf-engine"),ParseLog.class,true);


    /**
     * Needs a no-arg constructor and must implement ILogItem, since RunTimeLog creates it with
     * newInstance and casts the result.
     */
    private Class<?> LogClass;
    private String type;
    private Class<?> parseClass;
    /**
     * Copied into LogContext.setInsertDB by RunTimeLog.init; both constants set it to true.
     */
    private boolean insertDB;
    private MultiLangEnumBridge multiLangEnumBridge;

    LogClassType(Class<?> LogClass, String type, MultiLangEnumBridge multiLangEnumBridge, Class<?> parseClass, boolean insertDB) {
        this.LogClass = LogClass;
        this.parseClass = parseClass;
        this.type = type;
        this.insertDB = insertDB;
        this.multiLangEnumBridge=multiLangEnumBridge;
    }

    public Class<?> getParseClass() {
        return parseClass;
    }

    public void setParseClass(Class<?> parseClass) {
        this.parseClass = parseClass;
    }

    public Class<?> getLogClass() {
        return LogClass;
    }

    public void setLogClass(Class<?> name) {
        this.LogClass = name;
    }

    public String getDesc() {
        return multiLangEnumBridge.loadKDString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isInsertDB() {
        return insertDB;
    }

    public void setInsertDB(boolean insertDB) {
        this.insertDB = insertDB;
    }
}

/*
 * Import modes for a process scheme. getImportType matches CREATE or COVER ignoring case, and any
 * other string, including null, gives DONOTHING.
 */
package kd.bos.workflow.engine.impl.scheme.enumeration;

public enum ImportType {
    DONOTHING, //不操作
    CREATE, //创建
    COVER;//覆盖
    
    public static ImportType getImportType(String type) {
        if(CREATE.toString().equalsIgnoreCase(type)) {
            return CREATE;
        }
        if(COVER.toString().equalsIgnoreCase(type)) {
            return COVER;
        }
        return DONOTHING;
    }
}

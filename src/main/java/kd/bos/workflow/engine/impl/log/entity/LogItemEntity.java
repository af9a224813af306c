/*
 * Gives log entities optional accessors for user, operation name, description and date. Each
 * getter defaults to null and each setter to a no-op, so an implementer that overrides neither
 * method of a pair holds no such value.
 */
package kd.bos.workflow.engine.impl.log.entity;

import java.util.Date;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface LogItemEntity extends Entity {
    default String getUserName() {
        return null;
    }
    default  void  setUserName(String userName) {
    	
    };
    default String getOpName() {
       return null; 
    }
    default void setOpName(String opName) {
        
    };
    default String getOpDesc() {
        return null;
    }
    default void setOpDesc(String opDesc) {
        
    };
    default Date getOpDate() {
        return null;
    }
    default void setOpDate(Date opDate) {
        
    }
}

/*
 * Turns a recorded AddressProcedure into message text. Its two flags choose a component builder
 * and a message collector. The collector is given the procedure and the builder, then buildMsg
 * produces the text.
 */
package kd.bos.workflow.engine.impl.log.builder;

import kd.bos.workflow.engine.pojo.AddressProcedure;

public class AddressProcedureMsgStrategy {
    public static String getContent(AddressProcedure addressProcedure){
        // A missing procedure yields an empty message instead of an error.
        if(addressProcedure == null){
            return "";
        }
        ComponentBuilder builder = getBuilder(addressProcedure);
        MsgCollector collector = getCollector(addressProcedure);
        collector.setAddressProcedure(addressProcedure);
        collector.setBuilder(builder);
        return collector.buildMsg();
    }


    public static ComponentBuilder getBuilder(AddressProcedure addressProcedure){
        Boolean addressByOrgStatus = addressProcedure.getAddressByOrgStatus();
        // A null flag is treated like false and selects the common builder.
        if(Boolean.TRUE.equals(addressByOrgStatus)){
            return new OrgComponentBuilder();
        }
        return new CommonComponentBuilder();
    }
    public static MsgCollector getCollector(AddressProcedure addressProcedure){
        Boolean isUnique = addressProcedure.getFindTheOnlyProcessStatus();
        // A unique-process status of null or false selects the common collector.
        if(Boolean.TRUE.equals(isUnique)){
            return new OnlyCollector();
        }
        return new CommonCollector();
    }

}

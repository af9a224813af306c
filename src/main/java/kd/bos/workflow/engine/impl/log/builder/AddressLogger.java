/*
 * Records how a workflow start chooses a process for a bill, so the steps of that choice can be
 * reported later. An init call creates the logger and stores it on the CommandContext under the
 * key "AddressLogger". Later steps call get to reach that same logger and write into its shared
 * AddressProcedure. The log methods record the bill org and parent orgs, the candidate processes
 * with their org and start-condition results, the entered process and its scheme path. Each log
 * method, and unwanted, catches any Throwable and only warns, so recording never interrupts the
 * caller; some of them then return a fresh logger that is not stored on the context.
 */
package kd.bos.workflow.engine.impl.log.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.model.ProcessDefinitionStartInfo;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.SchemePathItem;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

public class AddressLogger {
    /**
     * Caps the candidate list. The overload taking a processKey checks size > MAX_SIZE, so it
     * still adds while the list holds exactly 100; the overload taking a condition result stops
     * adding at 100.
     */
    public final static int MAX_SIZE = 100;
    /**
     * Starts as an empty procedure, so loggers made by the no-argument init or by the fallbacks in
     * get can still record without a null check.
     */
    private AddressProcedure addressProcedure = new AddressProcedure();

    public final static Log kdlog = LogFactory.getLog(AddressLogger.class.getName());

    private AddressLogger(){};
    /**
     * If building or registering fails, the returned logger is not on the context, so later get
     * calls will not see what it records.
     */
    public static AddressLogger init(CommandContext commandContext, String processKey, String bizKey, DynamicObject config, String businessType){
        try{
            AddressLogger addressLogger = new AddressLogger();
            addressLogger.setAddressProcedure(new AddressProcedure(processKey,bizKey,config,businessType));
            commandContext.addAttribute("AddressLogger",addressLogger);//  恳请大家不要乱用AddressLogger
            return addressLogger;
        }catch (Throwable e){
            kdlog.warn(e);
            return new AddressLogger();
        }
    }
    /**
     * Picks the first recorded candidate whose definition id equals defId and makes it the entered
     * process. Example: with candidates 5 and 7 and defId 7, candidate 7 is entered. Nothing
     * changes when there are no candidates or when defId is null or 0.
     */
    public AddressLogger logEnteredProcess(Long defId){
        try{
            List<AlternativeProcess> alternativeProcesses = this.addressProcedure.getAlternativeProcesses();
            if( alternativeProcesses == null || alternativeProcesses.isEmpty() || defId == null || defId == 0L){
                return this;
            }
            AlternativeProcess derivedProcess = alternativeProcesses.stream().filter(x -> {
                return defId.equals(x.getProcessDefinitionId());
            }).findFirst().orElseGet(AlternativeProcess::new);
            // When no candidate matches, orElseGet yields a new AlternativeProcess. This check
            // decides whether it becomes the entered process, based on whether its definition id
            // is null or 0.
            if( derivedProcess.getProcessDefinitionId() == null || derivedProcess.getProcessDefinitionId() == 0L ){
                return this;
            }
            this.addressProcedure.setEnteredProcess(derivedProcess);
            return this;
        }catch (Throwable e){
            kdlog.warn(e);
            return this;
        }
    }
    public static AddressLogger init(CommandContext commandContext){
        try{
            AddressLogger addressLogger = new AddressLogger();
            commandContext.addAttribute("AddressLogger",addressLogger);// 恳请大家不要乱用AddressLogger
            return addressLogger;
        }catch (Throwable e){
            kdlog.warn(e);
            return new AddressLogger();
        }
    }
    /**
     * Falls back to a new, unregistered logger when the context is null, holds no logger, or holds
     * a value that fails the cast. The cast's ClassCastException is caught, so writes to that
     * logger reach no other step.
     */
    public static AddressLogger get(CommandContext commandContext){
        try{
            if( commandContext == null){
                return new AddressLogger();
            }
            AddressLogger attribute = (AddressLogger)commandContext.getAttribute("AddressLogger");
            if( attribute != null){
                return attribute;
            }
            return new AddressLogger();
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return new AddressLogger();
    }

    public AddressProcedure getAddressProcedure() {
        return addressProcedure;
    }

    public AddressLogger setAddressProcedure(AddressProcedure addressProcedure) {
        this.addressProcedure = addressProcedure;
        return this;
    }

    /**
     * Replaces any earlier entered process with the subprocess and attaches the parent flow
     * variables to it.
     */
    public AddressLogger logSubProcessAddress(ProcessDefinitionEntity subProcessDefinitionEntity, Map<String, Object> parentFlowVars) {
        try{
            AlternativeProcess alternativeProcess = AlternativeProcess.build(subProcessDefinitionEntity);
            alternativeProcess.setParentProcess(parentFlowVars);
            this.addressProcedure.setEnteredProcess(alternativeProcess);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }

    public AddressLogger logEnteredProcess(ProcessDefinitionStartInfo processDefinitionStartInfo){
        try{
            this.addressProcedure.setEnteredProcess(AlternativeProcess.build(processDefinitionStartInfo));
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }
    public AddressLogger logAddressByOrgStatus(boolean status){
        try{
            this.addressProcedure.setAddressByOrgStatus(status);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }
    public AddressLogger logBillMainOrgId(Long billMainOrgId){
        try{
            this.addressProcedure.setOrgId(billMainOrgId);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }
    public AddressLogger logParentOrgIds(List<Long> parentOrgIds){
        try{
            // Copies the list so later changes by the caller do not alter the record. A null list
            // makes the ArrayList constructor throw, which is caught and leaves the parent ids
            // unchanged.
            this.addressProcedure.setParentOrgIds(new ArrayList<>(parentOrgIds));
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinitionStartInfo,Long orgId,String processKey){
        try{
            // The candidate list is created on first use and stored on the procedure, so later
            // calls append to the same list.
            List<AlternativeProcess> alternativeProcesses = this.addressProcedure.getAlternativeProcesses();
            if( alternativeProcesses == null){
                alternativeProcesses = new ArrayList<>(0);
                this.addressProcedure.setAlternativeProcesses(alternativeProcesses);
            }
            if( alternativeProcesses.size() > MAX_SIZE){
                return this;
            }
            AlternativeProcess alternativeProcess = AlternativeProcess.build(processDefinitionStartInfo);
            alternativeProcess.setProcessKey(processKey);
            alternativeProcess.setOrgId(orgId);
            alternativeProcesses.add(alternativeProcess);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }
    /**
     * Records a candidate along with its start-condition outcome and the variable scope used to
     * parse that condition.
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinitionStartInfo,Long orgId,Boolean conditionResult, BusinessModelVariableScope businessModelVariableScope){
        try{
            List<AlternativeProcess> alternativeProcesses = this.addressProcedure.getAlternativeProcesses();
            if( alternativeProcesses == null){
                alternativeProcesses = new ArrayList<>(0);
                this.addressProcedure.setAlternativeProcesses(alternativeProcesses);
            }
            if( alternativeProcesses.size() >= MAX_SIZE){
                return this;
            }
            AlternativeProcess alternativeProcess = AlternativeProcess.build(processDefinitionStartInfo);
            alternativeProcess.setOrgId(orgId);
            alternativeProcess.setStartConditionStatus(conditionResult);
            alternativeProcess.setParsedCondition(businessModelVariableScope);
            alternativeProcesses.add(alternativeProcess);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }
    public AddressLogger logFindTheOnlyProcessStatus(boolean status){
        try{
            this.addressProcedure.setFindTheOnlyProcessStatus(status);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return this;
    }

    /**
     * Delegates with a null org. The delegate already catches its own errors, so the fallback here
     * runs only if the call itself throws.
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinitionStartInfo,Boolean conditionResult,BusinessModelVariableScope businessModelVariableScope){
        try{
            return logAlternativeProcesses(processDefinitionStartInfo,null,conditionResult,businessModelVariableScope);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return new AddressLogger();
    }
    /**
     * Records the candidate with conditionResult false, no variable scope and a null org.
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinitionStartInfo){
        try{
            return logAlternativeProcesses(processDefinitionStartInfo,false,null);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return new AddressLogger();
    }
    /**
     * With a Long second argument and a null third, Java resolves this to the overload taking a
     * processKey. The candidate therefore gets this org and a null processKey, and the > MAX_SIZE
     * check applies.
     */
    public AddressLogger logAlternativeProcesses(ProcessDefinitionStartInfo processDefinitionStartInfo,Long orgId){
        try{
            return logAlternativeProcesses(processDefinitionStartInfo,orgId,null);
        }catch (Throwable e){
            kdlog.warn(e);
        }
        return new AddressLogger();
    }
    public AddressLogger logEnteredProcessSchemeList(List<SchemePathItem> schemePathItems){
        try{
            // Needs an entered process set first. Without one, the list goes onto a throwaway
            // AlternativeProcess that is never stored, so it is lost.
            AlternativeProcess enteredProcess = Optional.ofNullable(this.addressProcedure.getEnteredProcess()).orElseGet(AlternativeProcess::new);
            enteredProcess.setSchemePathItemList(schemePathItems);
        }catch (Throwable e){
            kdlog.warn(e);
            return new AddressLogger();
        }
        return this;
    }
    public AddressLogger logEnteredProcessTargetScheme(SchemePathItem targetScheme){
        try{
            // Like the scheme list, the target scheme is kept only if an entered process was set
            // before this call.
            AlternativeProcess enteredProcess = Optional.ofNullable(this.addressProcedure.getEnteredProcess()).orElseGet(AlternativeProcess::new);
            enteredProcess.setTargetScheme(targetScheme);
        }catch (Throwable e){
            kdlog.warn(e);
            return new AddressLogger();
        }
        return this;
    }
    public void unwanted(){
        try{
            // Only flags the procedure; anything already recorded stays in place.
            this.addressProcedure.setUnwanted(true);
        }catch (Throwable e){
            kdlog.warn(e);
        }
    }
    /**
     * Same as the other entered-process setters but returns nothing, so it cannot be chained.
     */
    public void logEnteredProcess(ProcessDefinitionEntity processDefinitionEntity) {
        try{
            AlternativeProcess alternativeProcess = AlternativeProcess.build(processDefinitionEntity);
            this.addressProcedure.setEnteredProcess(alternativeProcess);
        }catch (Throwable e){
            kdlog.warn(e);
        }
    }
}

/*
 * Exposes workflow engine operations as POST endpoints under "wf": resuming and suspending
 * instances, jumping between nodes, aborting, adding signers, reading pre-computation records,
 * looking up an instance id, starting a process, completing a call activity and adding relation
 * persons. Most endpoints follow one shape: check an "api_v2" permission, call the shared
 * WorkflowService, and wrap the outcome in CustomApiResult. A KDException is logged and turned
 * into a fail result instead of propagating. Each method handles that mapping itself, and a few
 * differ (addSign, tryTriggerProcess, completeCallActivity and the relation-person endpoints), so
 * edit each one on its own.
 */
package kd.bos.workflow.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.api.engine.AddsignInfoForApi;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.task.AddSignConstant;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.exception.EngineAPIExceptionEnum;
import kd.bos.workflow.exception.TaskErrorCodeEnum;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * @Descrption 流程引擎api实现
 */
@ApiController(value = "wf", desc = "引擎api")
@ApiMapping("/")
public class ApiEngineController implements Serializable{
	
    private static final long serialVersionUID = 1653376362626959895L;
    private Log logger = LogFactory.getLog(getClass());
	/**
	 * Shared by every endpoint and set only in the constructor, so each method relies on the
	 * factory lookup having returned an instance.
	 */
	private WorkflowService workflowService = null;
	public ApiEngineController() {
		// The service is looked up by the interface's simple name, "WorkflowService", and cast, so
		// the registry entry under that key must implement this interface.
		workflowService = (WorkflowService)ServiceFactory.getService(WorkflowService.class.getSimpleName());
	}
	
	/**
	 * Resumes the given suspended instance through revokeSuspendProcessInstancesByIds. If the
	 * caller lacks the resume permission, PERMISSION_DENIED is returned and the engine is never
	 * called.
	 */
	@ApiPostMapping(value = "/revokeProcessInstancesByProcessInstanceId", desc = "手工解挂")
	public CustomApiResult<String> revokeProcessInstancesByProcessInstanceId(@ApiParam(value = "流程实例id", required = true) Long processInstanceId){
		if(!WfPermUtils.hasProcessRevokeSuspendPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			this.workflowService.revokeSuspendProcessInstancesByIds(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("手工解挂成功。", "ApiEngineController_7", "bos-wf-engine", new Object[0]));
		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			// An engine error code passes through with its own message only when
			// EngineAPIExceptionEnum knows that code. A null or unknown code becomes the generic
			// REVOKEERRORCODE. Exceptions other than KDException are not caught here.
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else
				return CustomApiResult.fail(EngineAPIExceptionEnum.REVOKEERRORCODE.getCode(), EngineAPIExceptionEnum.REVOKEERRORCODE.getDesc());
		}
		
	}
	
	/**
	 * Suspends an instance, with the same permission gate and error mapping as the resume
	 * endpoint. The fallback code is SUSPENDERRORCODE.
	 */
	@ApiPostMapping(value = "/suspendProcessInstanceByProcessInstanceId", desc = "手工挂起")
	public CustomApiResult<String> suspendProcessInstanceByProcessInstanceId(@ApiParam(value = "流程实例id", required = true) Long processInstanceId){
		if(!WfPermUtils.hasProcessSuspendPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			this.workflowService.suspendProcessInstanceByProcessInstanceId(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("手工挂起成功。", "ApiEngineController_9", "bos-wf-engine", new Object[0]));
		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else
				return CustomApiResult.fail(EngineAPIExceptionEnum.SUSPENDERRORCODE.getCode(), EngineAPIExceptionEnum.SUSPENDERRORCODE.getDesc());
		}
	}
	
	/**
	 * Moves the instance from node srcId to node destId. The service takes destId before srcId, so
	 * keep that argument order. Unknown engine errors fall back to SKIPERRORCODE.
	 */
	@ApiPostMapping(value = "/jumpToNode", desc = "流程跳转")
	public CustomApiResult<String> jumpToNode(@ApiParam(value = "流程实例id", required = true) Long processInstanceId,
			@ApiParam(value = "目标节点id", required = true) String destId,
			@ApiParam(value = "源节点id", required = true) String srcId){
		if(!WfPermUtils.hasProcessJumpPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			this.workflowService.jumpToNode(processInstanceId, destId, srcId);
			return CustomApiResult.success(ResManager.loadKDString("流程跳转成功。", "ApiEngineController_13", "bos-wf-engine", new Object[0]));
		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else
				return CustomApiResult.fail(EngineAPIExceptionEnum.SKIPERRORCODE.getCode(), EngineAPIExceptionEnum.SKIPERRORCODE.getDesc());
		}
		
	}
	//跳转的时候加入跳转备注
	@ApiPostMapping(value = "/jumpToNodeWithReason", desc = "流程跳转")
	public CustomApiResult<String> jumpToNodeWithReason(@ApiParam(value = "流程实例id", required = true) Long processInstanceId,
			@ApiParam(value = "目标节点id", required = true) String destId,
			@ApiParam(value = "源节点id", required = true) String srcId,
			@ApiParam(value = "跳转原因") String reason){
		if(!WfPermUtils.hasProcessJumpPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			// The reason is optional and may be null, yet it is still wrapped in a LocaleString
			// for the engine. Success and error handling match jumpToNode, including
			// SKIPERRORCODE.
			this.workflowService.jumpToNodeWithReason(processInstanceId, destId, srcId, new LocaleString(reason));
			return CustomApiResult.success(ResManager.loadKDString("流程跳转成功。", "ApiEngineController_13", "bos-wf-engine", new Object[0]));
		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else
				return CustomApiResult.fail(EngineAPIExceptionEnum.SKIPERRORCODE.getCode(), EngineAPIExceptionEnum.SKIPERRORCODE.getDesc());
		}
		
	}
	
	/**
	 * Force-terminates the instance after checking the abandon permission. Unknown engine errors
	 * fall back to ABORTERRORCODE.
	 */
	@ApiPostMapping(value = "/abortProcessInstance", desc = "流程实例强制终止")
	public CustomApiResult<String> abortProcessInstance(@ApiParam(value = "流程实例id", required = true) Long processInstanceId){
		if(!WfPermUtils.hasProcessAbandonPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			this.workflowService.abortProcessInstance(processInstanceId);
			return CustomApiResult.success(ResManager.loadKDString("流程实例强制终止成功。", "ApiEngineController_15", "bos-wf-engine", new Object[0]));
		} catch (KDException e) {
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else
				return CustomApiResult.fail(EngineAPIExceptionEnum.ABORTERRORCODE.getCode(), EngineAPIExceptionEnum.ABORTERRORCODE.getDesc());
		}
	}
	
	/**
	 * Grants access in one of two ways: the general task-handler permission, or a row in
	 * wf_hiparticipant for this task and the current user. For example, a user without the general
	 * permission who is recorded as a participant of task 100 passes for taskId 100 and fails for
	 * any other task.
	 */
	private boolean checkParticipantPermission(Long taskId){
		if(WfPermUtils.hasTaskHandlerPerm("api_v2"))
			return true;
		QFilter q1 = new QFilter("taskid", "=", taskId);
		QFilter q2 = new QFilter("userid", "=", RequestContext.get().getCurrUserId());
		boolean isExist = QueryServiceHelper.exists("wf_hiparticipant", new QFilter[]{q1,q2});
		if(isExist)
			return true;
		else
			return false;
	}
	
	/**
	 * Unlike the other endpoints, the permission check sits inside the try block, so a KDException
	 * from the participant query is mapped like an engine failure. A refused check returns
	 * USER_DONT_HAVE_PERMISSION, not PERMISSION_DENIED.
	 */
	@ApiPostMapping(value = "/addSign", desc = "加签")
	public CustomApiResult<String> addSign(@ApiParam(value = "任务id", required = true) Long taskId,
			@ApiParam(value = "加签信息", required = true) AddsignInfoForApi addSignInfo){
		try{
			if(!this.checkParticipantPermission(taskId))
				return CustomApiResult.fail(EngineAPIExceptionEnum.USER_DONT_HAVE_PERMISSION.getCode(), EngineAPIExceptionEnum.USER_DONT_HAVE_PERMISSION.getDesc());
			String addSignType = addSignInfo.getAddSignType();
			// Only the before and after add-sign constants are accepted. Any other type returns
			// CHECKERRORCODE before the engine sees anything.
			if(!AddSignConstant.ADDSIGNBEFORE.equals(addSignType) && !AddSignConstant.ADDSIGNAFTER.equals(addSignType)){
				return CustomApiResult.fail(EngineAPIExceptionEnum.CHECKERRORCODE.getCode(), EngineAPIExceptionEnum.CHECKERRORCODE.getDesc());
			}
			// The API object is copied field by field into the engine's AddSignInfo. A field added
			// to one class has to be copied here as well.
			AddSignInfo addSign = new AddSignInfo();
			addSign.setAddSignDealType(addSignInfo.getAddSignDealType());
			// The engine receives the validated type with a "http_api_" prefix, not the raw value.
			// Later comparisons in this method still use the unprefixed value from the request.
			addSign.setAddSignType("http_api_" + addSignInfo.getAddSignType());
			addSign.setAddSingMsg(addSignInfo.getAddSingMsg());
			addSign.setAllowAddSign(addSignInfo.getAllowAddSign());
			addSign.setUserIds(addSignInfo.getUserIds());
			addSign.setYzjType(addSignInfo.getYzjType());
			addSign.setNodeNames(addSignInfo.getNodeNames());
			addSign.setOwnerId(addSignInfo.getOwnerId());
			// The engine reports the result as a string, not an exception. Only ADDSINGSUCCESS
			// counts as success, and the success message depends on whether the type was before or
			// after.
			String result = this.workflowService.addSign(taskId, addSign);
			if(AddSignConstant.ADDSINGSUCCESS.equals(result)){
				if(AddSignConstant.ADDSIGNBEFORE.equals(addSignInfo.getAddSignType()))
					return CustomApiResult.success(ResManager.loadKDString("前加签成功。", "ApiEngineController_17", "bos-wf-engine", new Object[0]));
				else
					return CustomApiResult.success(ResManager.loadKDString("后加签成功。", "ApiEngineController_19", "bos-wf-engine", new Object[0]));
			}else{
				// Any other non-null result string becomes the failure message under
				// SYSTEMERRORCODE. A null result uses that code's default description.
				return CustomApiResult.fail(EngineAPIExceptionEnum.SYSTEMERRORCODE.getCode(), result == null ? EngineAPIExceptionEnum.SYSTEMERRORCODE.getDesc() : result);
			}
		}catch(KDException e){
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else{
				// The fallback code follows the requested type: ADDBEFOREERRORCODE for before.
				// Every other type, including one that failed during the permission check before
				// validation, maps to ADDAFTERERRORCODE.
				if(AddSignConstant.ADDSIGNBEFORE.equals(addSignInfo.getAddSignType()))
					return CustomApiResult.fail(EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getCode(), EngineAPIExceptionEnum.ADDBEFOREERRORCODE.getDesc());
				else
					return CustomApiResult.fail(EngineAPIExceptionEnum.ADDAFTERERRORCODE.getCode(), EngineAPIExceptionEnum.ADDAFTERERRORCODE.getDesc());
			}
		}
		
	}
	
	/**
	 * Returns the engine's pre-computation record for the instance as the result data. It is gated
	 * by the execution-query permission, and unknown errors fall back to NEXTERRORCODE.
	 */
	@ApiPostMapping(value = "/getPreComputorRecord", desc = "预计算")
	public CustomApiResult<IPreComputorRecord> getPreComputorRecord(@ApiParam(value = "流程实例id", required = true) Long processInstanceId){
		if(!WfPermUtils.hasExecutionQueryPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			IPreComputorRecord data = this.workflowService.getPreComputorRecord(processInstanceId);
			return CustomApiResult.success(data);
		}catch(KDException e){
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else{
				return CustomApiResult.fail(EngineAPIExceptionEnum.NEXTERRORCODE.getCode(), EngineAPIExceptionEnum.NEXTERRORCODE.getDesc());
			}
		}
	}
	
	/**
	 * Resolves an instance id from a business key and an entity number, returning whatever the
	 * service gives back. It shares the execution-query permission, and unknown errors fall back
	 * to GETIDRRORCODE.
	 */
	@ApiPostMapping(value = "/getProInsIdByBusinessKeyAndEntityNumber", desc = "根据单据id和实体编码获取流程实例id")
	public CustomApiResult<Long> getProInsIdByBusinessKeyAndEntityNumber(@ApiParam(value = "单据id", required = true) String businessKey,
			@ApiParam(value = "实体编码", required = true) String entityNumber){
		if(!WfPermUtils.hasExecutionQueryPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			Long processInstanceId = this.workflowService.getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
			return CustomApiResult.success(processInstanceId);
		}catch(KDException e){
			logger.warn(WfUtils.getExceptionStacktrace(e));
			if(e.getErrorCode() != null && EngineAPIExceptionEnum.isExistCode(e.getErrorCode().getCode()))
				return CustomApiResult.fail(e.getErrorCode().getCode(), e.getErrorCode().getMessage());
			else{
				return CustomApiResult.fail(EngineAPIExceptionEnum.GETIDRRORCODE.getCode(), EngineAPIExceptionEnum.GETIDRRORCODE.getDesc());
			}
		}
	}
	
	/**
	 * Starts a process for a business object and operation, passing the variables to the engine.
	 * Unlike the endpoints above, every KDException maps to STRRTPROCESSERROR, so the engine's own
	 * code is never passed through.
	 */
	@ApiPostMapping(value = "/tryTriggerProcess", desc = "启动流程")
	public CustomApiResult<String> tryTriggerProcess(@ApiParam(value = "businesskey", required = true) String businesskey,
			@ApiParam(value = "操作", required = true) String operation,
			@ApiParam(value = "实体编码", required = true)String entityNumber,
			@ApiParam(value = "变量", required = true) Map<String,Object> variables){
		if(!WfPermUtils.hasProcessTryTriggerProcessPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		// The start runs in a handle from TX.requiresNew, so its work is committed or rolled back
		// through this handle rather than through the caller's transaction.
		TXHandle tx = TX.requiresNew();
        try{
			this.workflowService.tryTriggerProcess(businesskey, operation, entityNumber, variables);
			return CustomApiResult.success(ResManager.loadKDString("流程启动成功", "ApiEngineController_64", "bos-wf-engine", new Object[0]));
		}catch(KDException e){
            // The handle is marked for rollback before the finally block closes it, so a failed
            // start does not keep partial work.
            tx.markRollback();
            logger.error(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(EngineAPIExceptionEnum.STRRTPROCESSERROR.getCode(), EngineAPIExceptionEnum.STRRTPROCESSERROR.getDesc());
		}finally {
            // The handle is closed on every path, success or failure, to end the new transaction.
            tx.close();
        }
	}
	
	
	
	
	/**
	 * Completes a call-activity execution and hands variablesForParent to the parent execution.
	 * There is no transaction handle here, and any KDException reuses the same STRRTPROCESSERROR
	 * code as a failed start.
	 */
	@ApiPostMapping(value = "/completeCallActivity", desc = "完成子流程节点")
	public CustomApiResult<String> completeCallActivity(@ApiParam(value = "executionId", required = true) Long executionId,
			@ApiParam(value = "子execution向父execution传的变量", required = true) Map<String,Object> variablesForParent){
		if(!WfPermUtils.hasCompleteCallActivityPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try{
			this.workflowService.completeCallActivity(executionId, variablesForParent);
			return CustomApiResult.success(ResManager.loadKDString("完成子流程节点成功", "ApiEngineController_67", "bos-wf-engine", new Object[0]));
		}catch(KDException e){
			logger.error(WfUtils.getExceptionStacktrace(e));
			return CustomApiResult.fail(EngineAPIExceptionEnum.STRRTPROCESSERROR.getCode(), EngineAPIExceptionEnum.STRRTPROCESSERROR.getDesc());
		}
	}
	
	/**
	 * Adds relation persons to an instance by its id and returns true on success. assigneeIds is
	 * not marked required. A failure returns the fixed code "bos.wf.AddProcessRelationCmd" with
	 * the exception's message instead of an enum code.
	 */
	@ApiPostMapping(value = "/addProcessRelationPersonByProcInstId", desc = "添加任务关联人")
	public CustomApiResult<Boolean> addProcessRelationPersonByProcInstId(@ApiParam(value = "processInstanceId", required = true) Long processInstanceId, 
			@ApiParam("assigneeIds") List<Long> assigneeIds) {
		if(!WfPermUtils.hasProcessRelationPersonPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			this.workflowService.addProcessRelationPerson(processInstanceId, assigneeIds);
			return CustomApiResult.success(true);
		} catch (KDException e) {
            logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail("bos.wf.AddProcessRelationCmd", e.getMessage());
        }
	}
	
	/**
	 * Does the same as the instance-id variant, but locates the instance by entity number and
	 * business key through the service's other addProcessRelationPerson overload. The error
	 * mapping is identical.
	 */
	@ApiPostMapping(value = "/addProcessRelationPerson", desc = "添加任务关联人")
	public CustomApiResult<Boolean> addProcessRelationPerson(@ApiParam(value = "entityNumber", required = true) String entityNumber, 
			@ApiParam(value = "businessKey", required = true) String businessKey, 
			@ApiParam("assigneeIds")List<Long> assigneeIds){
		if(!WfPermUtils.hasProcessRelationPersonPerm("api_v2")){
			return CustomApiResult.fail(TaskErrorCodeEnum.PERMISSION_DENIED.getCode(), TaskErrorCodeEnum.PERMISSION_DENIED.getDesc());
		}
		try {
			this.workflowService.addProcessRelationPerson(entityNumber, businessKey, assigneeIds);
			return CustomApiResult.success(true);
		} catch (KDException e) {
			logger.error(WfUtils.getExceptionStacktrace(e));
            return CustomApiResult.fail("bos.wf.AddProcessRelationCmd", e.getMessage());
		}
	}
	
}

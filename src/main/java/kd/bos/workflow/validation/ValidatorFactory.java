/*
 * Builds a validator runner for each part of a process: each create method makes a new runner,
 * adds one set obtained from a new ValidatorSetFactory, and returns it. The main-process method
 * returns an ExecMainProcessValidatorImpl, the data method returns an ExecDataValidatorImpl, and
 * the rest return ExecBaseElementValidatorImpl for single flow elements. This class caches
 * nothing, so each call yields a new runner whose set list holds exactly one set, and a caller can
 * add more sets to it through getValidatorSets.
 */
package kd.bos.workflow.validation;

import kd.bos.workflow.validation.validator.ValidatorSetFactory;

/**
 *
 * 校验 工厂
 *
 */
public class ValidatorFactory {

    /**
     * 主流程校验
     *
     * @return
     */
    public ExecMainProcessValidator createMainProcessValidator() {
        // addValidatorSet creates the list on first use, so the runner is ready for validate once
        // this single set is added.
        ExecMainProcessValidatorImpl processValidator = new ExecMainProcessValidatorImpl();
        processValidator.addValidatorSet(new ValidatorSetFactory().createMainProcessValidatorSet());
        return processValidator;
    }

    /**
     * create开始信号事件
     *
     * @return
     */
    public ExecBaseElementValidator createStartSignalEventValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createStartSignalEventValidatorSet());
        return elementValidator;
    }

    /**
     * 创建顺序流校验
     *
     * @return
     */
    public Object createSequenceFlowValidator() {
        // Declared to return Object, so a caller must cast the result to ExecBaseElementValidator
        // to call validate, though the instance is the same kind the other element methods return.
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createSequenceFlowValidatorSet());
        return elementValidator;
    }

    /**
     * 创建用户任务校验
     *
     * @return
     */
    public ExecBaseElementValidator createUserTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createUserTaskValidatorSet());
        return elementValidator;
    }

    /**
     * create等待任务校验
     *
     * @return
     */
    public ExecBaseElementValidator createWaitTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createWaitTaskValidatorSet());
        return elementValidator;
    }

    /**
     * create通知任务校验
     *
     * @return
     */
    public ExecBaseElementValidator createNotifyTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createNotifyTaskValidatorSet());
        return elementValidator;
    }

    /**
     * 自动任务校验
     *
     * @return
     */
    public ExecBaseElementValidator createAutoTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createAutoTaskValidatorSet());
        return elementValidator;
    }

    /**
     * 微服务任务校验
     * @return
     */
    public ExecBaseElementValidator createAutoMicroServiceTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createAutoMicroServiceTaskValidatorSet());
        return elementValidator;
    }

    /**
     * RPA任务校验
     * @return
     */
    public ExecBaseElementValidator createRPATaskValidator(){
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        // This calls createRPATaskValidator rather than a method ending in Set, but its result is
        // passed to addValidatorSet, so it must be a BaseElementValidatorSet.
        elementValidator.addValidatorSet(new ValidatorSetFactory().createRPATaskValidator());
        return elementValidator;
    }

    /**
     * 审核任务校验
     * @return
     */
    public ExecBaseElementValidator createAuditTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createAuditTaskValidatorSet());
        return elementValidator;
    }

    /**
     * SSC审批任务校验
     * @return
     */
    public ExecBaseElementValidator createSSCApproveTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createSSCApproveTaskValidatorSet());
        return elementValidator;
    }

    /**
     * SSC影像上传任务校验
     * @return
     */
    public ExecBaseElementValidator createSSCImageUploadValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createSSCImageUploadValidatorSet());
        return elementValidator;
    }

    /**
     * 边界错误事件校验
     *
     * @return
     */
    public ExecBaseElementValidator createBoundaryErrorEventValidator() {
        // Element runners tag errors with their set's name, so a caller merging results from
        // several runners can still tell which set reported each one.
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createBoundaryErrorEventValidatorSet());
        return elementValidator;
    }

    /**
     * 结束无事件校验
     *
     * @return
     */
    public ExecBaseElementValidator createEndNoneEventValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createEndNoneEventValidatorSet());
        return elementValidator;
    }

    /**
     * 数据校验
     *
     * @return
     */
    public ExecDataValidator createDataValidator() {
        // The data runner checks a ValidationDataCollator rather than a process or element, so it
        // collects no further data when run.
        ExecDataValidatorImpl processValidator = new ExecDataValidatorImpl();
        processValidator.addValidatorSet(new ValidatorSetFactory().createDataValidatorSet());
        return processValidator;
    }
    
    /**
     * 子流程校验
     *
     * @return
     */
    public ExecBaseElementValidator createCallActivityValidator() {
        // Sub-process elements get their own runner, and its errors carry the call-activity set's
        // name in the merged output.
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createCallActivityValidatorSet());
        return elementValidator;
    }

    /**
     * 基础校验
     *
     * @return
     */
    public ExecBaseElementValidator createBasicValidator() {
        // The basic set is also element-level, so it is run per element like the type-specific
        // runners.
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createBasicValidatorSet());
        return elementValidator;
    }

    /**
     * 单据申请任务校验
     *
     * @return
     */
    public ExecBaseElementValidator createBillTaskValidator() {
        ExecBaseElementValidatorImpl elementValidator = new ExecBaseElementValidatorImpl();
        elementValidator.addValidatorSet(new ValidatorSetFactory().createBillTaskValidatorSet());
        return elementValidator;
    }

}

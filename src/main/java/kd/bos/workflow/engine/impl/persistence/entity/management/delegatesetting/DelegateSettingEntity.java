/*
 * Interface for one delegation setting. It names an assignor and a trustee, and the scope the
 * delegation covers: a process definition, a node within it, or an entrabill id. It also holds a
 * rule, an expression and its display text, a start and end time, several Boolean flags, a status,
 * creator and modifier ids, a latest-version marker and a source. DelegateSettingEntityImpl
 * implements every accessor by reading or writing one keyed field of its backing dynamic object.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * Every getter has a matching setter, so each value can be rebuilt field by field. The person,
 * process-definition, creator and modifier ids are Long. The node id and entrabill id are String.
 */
public interface DelegateSettingEntity extends Entity {
   public Long getAssignorId();
   public void setAssignorId(Long assignorId);
   
   public Long getTrusteeId();
   public void setTrusteeId(Long trusteeId);
   
   public String getScope();
   public void setScope(String scope);
   
   public Long getProcessDefinitionId();
   public void setProcessDefinitionId(Long processDefinitionId);
   
   public String getDelegateNodeId();
   public void setDelegateNodeId(String delegateNodeId);
   
   /**
    * The node name and the rule display text are ILocaleString rather than String, so they can
    * carry more than one language.
    */
   public ILocaleString getDelegateNodeName();
   public void setDelegateNodeName(ILocaleString delegateNodeName);
   
   public String getEntraBillId();
   public void setEntraBillId(String entraBillId);
   
   public String getDelegateRule();
   public void setDelegateRule(String delegateRule);
   
   public String getDelegateExpression();
   public void setDelegateExpression(String delegateExpression);
   
   public ILocaleString getDeleRuleShowText();
   public void setDeleRuleShowText(ILocaleString deleRuleShowText);
   
   public Date getStartTime();
   public void setStartTime(Date time);
   
   public Date getEndTime();
   public void setEndTime(Date time);
   
   /**
    * The flags use Boolean wrappers rather than boolean, so a flag's value is whatever the backing
    * store returns.
    */
   public Boolean isSendMsgToAssignor();
   public void setSendMsgToAssignor(Boolean sendMsgToAssignor);
   
   public Boolean isReceiveTodoTask();
   public void setReceiveTodoTask(Boolean receiveTodoTask);
   
   public String getStatus();
   public void setStatus(String status);
   
   public Boolean isDelegateTodo();
   public void setDelegateTodo(Boolean delegateTodo);
   
   public Long getCreatorId();
   public void setCreatorId(Long creatorId);
   
   public Long getModifierId();
   public void setModifierId(Long modifierId);
   
   public Boolean isLatestVersion();
   public void setLatestVersion(Boolean isLatestVersion);
   
   public String getSource();
   public void setSource(String source);
  
}

/*
 * Declares two ways to build a ClassDelegate: from two strings, field declarations, an expression
 * and exception mappings, or from one string and field declarations.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.util.List;

import kd.bos.workflow.bpmn.model.MapExceptionEntry;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.impl.bpmn.parser.FieldDeclaration;

public interface ClassDelegateFactory {
  ClassDelegate create(String paramString1, String paramString2, List<FieldDeclaration> paramList, Expression paramExpression, List<MapExceptionEntry> paramList1);
  
  ClassDelegate create(String paramString, List<FieldDeclaration> paramList);
}

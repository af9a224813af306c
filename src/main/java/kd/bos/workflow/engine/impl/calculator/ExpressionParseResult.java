/*
 * Serializable holder for a message text, the same text after its expressions are replaced, and
 * the variables found in it. All three are set through the constructor and can be replaced later
 * through setters. No validation is done on any of them.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A message text before and after its expressions are replaced, with the variables found in it.
 */
public class ExpressionParseResult implements Serializable {

	/**
	 * Declared explicitly so the serialized form does not depend on the default identifier
	 * computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private String content;
	private String parsedContent;
	/**
	 * One map per variable found, keyed and valued by strings.
	 */
	private List<Map<String, String>> variables;

	public ExpressionParseResult(String content, String parsedContent, List<Map<String, String>> variables) {
		this.content = content;
		this.parsedContent = parsedContent;
		// The list is stored as given, not copied, so later changes the caller makes to it show
		// through getVariables.
		this.variables = variables;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getParsedContent() {
		return parsedContent;
	}

	public void setParsedContent(String parsedContent) {
		this.parsedContent = parsedContent;
	}

	public List<Map<String, String>> getVariables() {
		return variables;
	}

	public void setVariables(List<Map<String, String>> variables) {
		this.variables = variables;
	}

	@Override
	public String toString() {
		// Lists all three fields. The variables part comes from the list's and maps' own toString.
		return "ExpressionParseResult [content=" + content + ", parsedContent=" + parsedContent + ", variables=" + variables + "]";
	}

}

package de.odysseus.el;

import de.odysseus.el.tree.ExpressionNode;
import de.odysseus.el.tree.Node;
import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstNested;
import de.odysseus.el.tree.impl.ast.AstString;
import de.odysseus.el.tree.impl.ast.AstUnary;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Turns the tree of a condition expression back into the rows of the condition editor: each
 * comparison gives a row with its left side (expression), operator (comparetype) and right side
 * (value); brackets and the and/or between rows go into leftbracket, rightbracket and logaic.
 */
public final class ConditionsConversion {

	private ConditionsConversion() {
	}

	/**
	 * @param node the expression, without the ${ } around it
	 * @param leftbracketDeque the opening brackets waiting for the next row
	 * @param logaicDeque the and/or waiting for the next row ("and" or "or")
	 * @param conditions the rows, filled in order
	 */
	public static void createConditionItem(Node node, LinkedList<String> leftbracketDeque, LinkedList<String> logaicDeque,
			List<Map<String, Object>> conditions) {
		// A nested node queues "(" for the first row inside it, and the last row inside it gets
		// the ")". For example, "(a == 1 && b == 2)" gives row a with leftbracket "(" and row b
		// with rightbracket ")".
		if (node instanceof AstNested) {
			leftbracketDeque.add("(");
			createConditionItem(node.getChild(0), leftbracketDeque, logaicDeque, conditions);
			// If no row exists yet, the closing bracket is not written anywhere.
			if (!conditions.isEmpty()) {
				Map<String, Object> last = conditions.get(conditions.size() - 1);
				last.put("rightbracket", getString(last.get("rightbracket")) + ")");
			}
		} else if (node instanceof AstBinary && (((AstBinary) node).getOperator() == AstBinary.AND
				|| ((AstBinary) node).getOperator() == AstBinary.OR)) {
			// The left side is converted first so rows keep their source order. The and/or is
			// queued between the two sides, so the first row of the right side writes it onto the
			// last row of the left side.
			createConditionItem(node.getChild(0), leftbracketDeque, logaicDeque, conditions);
			logaicDeque.add(((AstBinary) node).getOperator() == AstBinary.AND ? "and" : "or");
			createConditionItem(node.getChild(1), leftbracketDeque, logaicDeque, conditions);
		} else if (node != null) {
			Map<String, Object> item = new HashMap<String, Object>(8);
			StringBuilder brackets = new StringBuilder();
			// Every pending opening bracket lands on this row, so "((a == 1 ..." gives leftbracket
			// "((".
			while (!leftbracketDeque.isEmpty()) {
				brackets.append(leftbracketDeque.poll());
			}
			item.put("leftbracket", brackets.toString());
			item.put("rightbracket", "");
			// The and/or joins this row to the one before it, so it is written on that row.
			if (!logaicDeque.isEmpty() && !conditions.isEmpty()) {
				conditions.get(conditions.size() - 1).put("logaic", logaicDeque.poll());
			}
			// A row gets its and/or only when a later row follows it, so the last row keeps "".
			item.put("logaic", "");
			if (node instanceof AstBinary) {
				item.put("expression", getText(node.getChild(0)));
				item.put("comparetype", ((AstBinary) node).getOperator().toString());
				item.put("value", getText(node.getChild(1)));
			} else if (node instanceof AstUnary && ((AstUnary) node).getOperator() == AstUnary.NOT
					&& node.getChild(0) instanceof AstUnary && ((AstUnary) node.getChild(0)).getOperator() == AstUnary.EMPTY) {
				item.put("expression", getText(node.getChild(0).getChild(0)));
				item.put("comparetype", "!empty");
				item.put("value", "");
			} else if (node instanceof AstUnary && ((AstUnary) node).getOperator() == AstUnary.EMPTY) {
				item.put("expression", getText(node.getChild(0)));
				item.put("comparetype", "empty");
				item.put("value", "");
			} else {
				item.put("expression", getText(node));
				item.put("comparetype", "");
				item.put("value", "");
			}
			conditions.add(item);
		}
	}

	/**
	 * The text of a side of a comparison; a string literal gives its value without quotes.
	 */
	private static String getText(Node node) {
		if (node instanceof AstString) {
			// A string literal needs no bindings or context to evaluate.
			Object value = ((AstString) node).eval(null, null);
			return value == null ? "" : value.toString();
		}
		if (node instanceof ExpressionNode) {
			// The text is rebuilt from the tree rather than copied from the source.
			return ((ExpressionNode) node).getStructuralId(null);
		}
		return node == null ? "" : node.toString();
	}

	private static String getString(Object value) {
		return value == null ? "" : value.toString();
	}
}

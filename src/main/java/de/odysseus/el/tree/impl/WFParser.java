/*
 * Each parser registers, at construction, a handler for every token WFScanner holds at that
 * moment. "notempty" gets the shared NOT_EMPTY_HANDLER and every other symbol gets its own
 * CompareHandler. In createAstBinary the six standard comparisons are rebuilt with
 * CompareOperator, so standard and workflow operators share one path: evaluate both sides, decide,
 * then log to a WFElContext.
 */
package de.odysseus.el.tree.impl;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.tree.impl.Scanner.ExtensionToken;
import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstFunction;
import de.odysseus.el.tree.impl.ast.AstNode;
import de.odysseus.el.tree.impl.ast.AstParameters;
import de.odysseus.el.tree.impl.ast.AstUnary;
import de.odysseus.el.tree.impl.ast.WFAstFunction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;

import kd.bos.workflow.engine.impl.el.ExpBooleanOperationImpl;

/**
 * Parser of the workflow expressions. Besides the standard grammar it knows the compare operators
 * of {@link WFScanner} (at the level of &lt; and &gt;), "notempty x", and functions whose first
 * parameter takes the descriptions of the arguments ({@link WFAstFunction}). Every comparison
 * writes what it compared to the log of a {@link WFElContext}.
 */
public class WFParser extends Parser {

	/**
	 * Only these operators are replaced; and, or, arithmetic and the rest still get the standard
	 * node from super.createAstBinary.
	 */
	private static final List<AstBinary.Operator> COMPARISONS = Arrays.asList(AstBinary.EQ, AstBinary.NE, AstBinary.LT,
			AstBinary.GT, AstBinary.LE, AstBinary.GE);

	/**
	 * Stateless, so one instance serves all parsers; it builds the same tree as "!empty x", which
	 * ConditionsConversion turns into a "!empty" row.
	 */
	private static final ExtensionHandler NOT_EMPTY_HANDLER = new ExtensionHandler(ExtensionPoint.UNARY) {
		@Override
		public AstNode createAstNode(AstNode... children) {
			return new AstUnary(new AstUnary(children[0], AstUnary.EMPTY), AstUnary.NOT);
		}
	};

	public WFParser(Builder context, String input) {
		super(context, input);
		// The symbol map is read here once, so a compare type added later through
		// WFScanner.setCustomSymbolVal is only parsed by parsers created after that call.
		for (Map.Entry<String, ExtensionToken> symbol : WFScanner.getSymbols().entrySet()) {
			if (WFScanner.NOT_EMPTY.equals(symbol.getKey())) {
				putExtensionHandler(symbol.getValue(), NOT_EMPTY_HANDLER);
			} else {
				putExtensionHandler(symbol.getValue(), new CompareHandler(symbol.getKey()));
			}
		}
	}

	@Override
	protected Scanner createScanner(String expression) {
		return new WFScanner(expression);
	}

	@Override
	protected AstFunction createAstFunction(String name, int index, AstParameters params) {
		// The varargs flag comes from the builder; WFBuilder always enables it.
		return new WFAstFunction(name, index, params, context.isEnabled(Builder.Feature.VARARGS));
	}

	@Override
	protected AstBinary createAstBinary(AstNode left, AstNode right, AstBinary.Operator operator) {
		// The new operator is keyed by the old one's text, which compare matches against "==",
		// "!=", "<", ">", "<=" and ">=".
		if (COMPARISONS.contains(operator)) {
			return new AstBinary(left, right, new CompareOperator(operator.toString()));
		}
		return super.createAstBinary(left, right, operator);
	}

	/**
	 * Registered at the CMP extension point, so "a BS b" binds like "a < b": tighter than and/or
	 * and looser than arithmetic.
	 */
	private static class CompareHandler extends ExtensionHandler {

		private final String symbol;

		CompareHandler(String symbol) {
			super(ExtensionPoint.CMP);
			this.symbol = symbol;
		}

		@Override
		public AstNode createAstNode(AstNode... children) {
			return new AstBinary(children[0], children[1], new CompareOperator(symbol));
		}
	}

	/**
	 * A comparison: the standard ones as in EL, LK/NL as "the text contains / does not contain",
	 * the others by {@link ExpBooleanOperationImpl}.
	 */
	private static class CompareOperator implements AstBinary.Operator {

		private final String symbol;

		CompareOperator(String symbol) {
			this.symbol = symbol;
		}

		@Override
		public Object eval(Bindings bindings, ELContext context, AstNode left, AstNode right) {
			// Both sides are always evaluated before comparing, also for LK/NL, because both
			// values go into the log.
			Object o1 = left.eval(bindings, context);
			Object o2 = right.eval(bindings, context);
			boolean result = compare(bindings, context, o1, o2);
			// Each entry reads "<left text> <symbol> <right text> : <left value> <symbol> <right
			// value> = <result>". Other contexts get no log.
			if (context instanceof WFElContext) {
				((WFElContext) context).addLogMsg(String.format("%s %s %s : %s %s %s = %s", left.getStructuralId(null), symbol,
						right.getStructuralId(null), o1, symbol, o2, result));
			}
			return result;
		}

		private boolean compare(Bindings bindings, ELContext context, Object o1, Object o2) {
			switch (symbol) {
				case "==":
					// The bindings serve as the type converter, so "1" == 1 is coerced as in
					// standard EL.
					return BooleanOperations.eq(bindings, o1, o2);
				case "!=":
					return BooleanOperations.ne(bindings, o1, o2);
				case "<":
					return BooleanOperations.lt(bindings, o1, o2);
				case ">":
					return BooleanOperations.gt(bindings, o1, o2);
				case "<=":
					return BooleanOperations.le(bindings, o1, o2);
				case ">=":
					return BooleanOperations.ge(bindings, o1, o2);
				case "LK":
					// A null on either side gives false for LK, and NL is its exact negation, so
					// it gives true. For example, "abcd" LK "bc" is true and "abcd" NL "bc" is
					// false.
					return o1 != null && o2 != null && o1.toString().contains(o2.toString());
				case "NL":
					return o1 == null || o2 == null || !o1.toString().contains(o2.toString());
				default:
					// A fresh instance per comparison, given this evaluation's context so it can
					// read the workflow state kept there.
					ExpBooleanOperationImpl operation = new ExpBooleanOperationImpl();
					operation.setContext(context);
					return operation.operation(symbol, bindings, o1, o2);
			}
		}

		@Override
		public String toString() {
			// This text is what ConditionsConversion stores as the comparetype of a row.
			return symbol;
		}
	}
}

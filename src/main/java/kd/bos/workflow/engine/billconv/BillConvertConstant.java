/*
 * String codes for the bill conversion settings on a sequence flow: conversion mode, type, method
 * and timing, plus the ways a node's related bills are located.
 */
package kd.bos.workflow.engine.billconv;

/**
 * Every member is a static final String. Callers shown here compare them with String.equals, so
 * stored settings must match these values exactly, case included.
 */
public class BillConvertConstant {

	/**
	 * 转换模式——自动
	 */
	public static final String CONVERSIONMODE_AUTO = "auto";

	/**
	 * 转换模式——手动推式
	 */
	public static final String CONVERSIONMODE_PUSH = "manualpush";

	/**
	 * 转换模式——手动拉式
	 */
	public static final String CONVERSIONMODE_DRAW = "manualdraw";

	/**
	 * 转换类型——BOTP
	 */
	public static final String CONVERSIONTYPE = "botp";
	
	/**
	 * 转换方案——系统自动匹配
	 */
	public static final String CONVERSIONMETHOD_AUTOMATCH = "automatch";

	/**
	 * 转换时机——实时
	 */
	public static final String CONVERSIONTIME = "realtime";
	
	/**
	 * 与上一节点相同
	 */
	public static final String RELATIONTYPE_SAMEWITHPRENODE = "sameWithPreNode";
	
	/**
	 * BOTP目标单据
	 */
	public static final String RELATIONTYPE_BOTPTARGETBILLS = "botpTargetBills";
	
	/**
	 * 查询BOTP目标单据
	 */
	public static final String RELATIONTYPE_QUERYBOTPTARGETBILLS = "queryBotpTargetBills";

	/**
	 * 通过插件查找
	 */
	public static final String RELATIONTYPE_FINDBYPLUGIN = "findByPlugin";

	/**
	 * 通过表达式查找
	 */
	public static final String RELATIONTYPE_FINDBYEXPRESSION = "findByExpression";
}

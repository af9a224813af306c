/*
 * Holds one string per thread: putVariable sets it, get reads it, and remove clears it.
 */
package kd.bos.workflow.service.impl;

import kd.bos.util.ThreadLocals;

public class ThreadLocalVariables {

	private static ThreadLocal<String> threadLocal = ThreadLocals.create();
	public static String get(){
		return threadLocal.get();
	}

	public static void putVariable(String variables){
		threadLocal.set(variables);
	}


	public static void remove(){
		threadLocal.remove();
	}
}

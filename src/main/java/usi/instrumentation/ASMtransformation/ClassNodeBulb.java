/*
 * Bundles a class node, one of its methods, a method-call instruction and an integer count, each
 * fixed at construction and read back through getters, so the four can be passed around as one
 * value.
 */
package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ClassNodeBulb {

	private ClassNode cn;
	private MethodNode mn;
	private MethodInsnNode min;
	private int cnt;

	/**
	 * Arguments are stored as given with no null checks; note that the count comes first here but
	 * is read with getCnt.
	 */
	public ClassNodeBulb(int cnt, ClassNode cn, MethodNode mn,MethodInsnNode min) {
		this.cn = cn;
		this.mn = mn;
		this.min = min;
		this.cnt = cnt;
	}

	/**
	 * @return the cn
	 */
	public ClassNode getClassNode() {
		return cn;
	}

	/**
	 * @return the mn
	 */
	public MethodNode getMethodNode() {
		return mn;
	}
	
	public MethodInsnNode getMethodInsnNode() {
		return min;
	}
	
	public int getCnt(){
		return cnt;
	}
}

/*
 * Rewrites method bodies of the LagHunter plugin so they call into PrintTime or do nothing.
 */
package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class LagPlugin implements Opcodes {

	public static void instrumentRemoveCall(ClassNode cn, MethodNode mn) {

		// Leaves a void method as a bare RETURN.
		mn.instructions.clear();
		mn.instructions.add(new InsnNode(RETURN));

	}
	
	public static void instrumentCallBack(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {

		// After inserting at 0, index 1 is the old first instruction, so the call lands right
		// after ALOAD 1, passing local slot 1 to registerCallBack.
		mn.instructions.insertBefore(mn.instructions.get(0), new VarInsnNode(ALOAD, 1));
		mn.instructions.insertBefore(mn.instructions.get(1), new MethodInsnNode(INVOKESTATIC,
				"usi/instrumentation/PrintTime", "registerCallBack",
				"(Ljava/lang/Object;)V"));

	}
	
	public static void instrumentGetPrefix(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {

		mn.instructions.clear();
		// The whole body becomes: return PrintTime.getPrefix().
		mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/PrintTime", "getPrefix","()Ljava/lang/Object;"));
		mn.instructions.add(new InsnNode(ARETURN));
		
		
	}
	

}

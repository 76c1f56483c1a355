/*
 * Prepends a call that passes local slot 1 of mn to PrintTime.push.
 */
package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class LiLaAsyncAnalysis implements Opcodes {

	public static void instrument(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {

		mn.instructions.insertBefore(mn.instructions.get(0), new VarInsnNode(ALOAD, 1));
		// Index 1 is the old first instruction, so push directly follows ALOAD 1.
		mn.instructions.insertBefore(mn.instructions.get(1), new MethodInsnNode(INVOKESTATIC,
				"usi/instrumentation/PrintTime", "push",
				"(Ljava/lang/Object;)V"));

	}

}

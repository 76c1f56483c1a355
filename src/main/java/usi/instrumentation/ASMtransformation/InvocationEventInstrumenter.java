/*
 * Wraps every Runnable.run interface call in a method with Profiler.invocationEventStart before it
 * and invocationEventEnd after it, passing both the same Runnable. InstrumentUSI calls
 * instrumentAWT on InvocationEvent.dispatch.
 */
package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class InvocationEventInstrumenter implements Opcodes {

	public static void instrumentAWT(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {

		for (int retCounter = 0; retCounter < mn.instructions.size(); retCounter++) {

			AbstractInsnNode curInstr = mn.instructions.get(retCounter);

			if (curInstr.getOpcode() == INVOKEINTERFACE
					&& ((MethodInsnNode) curInstr).name.equals("run")
					&& ((MethodInsnNode) curInstr).owner
							.equals("java/lang/Runnable")) {

				// Each match takes a new local slot, the old maxLocals, to hold the Runnable
				// across the call; maxStack grows by one for the extra DUP.
				mn.maxLocals++;
				mn.maxStack++;

				// Around call X, ALOAD then invocationEventEnd go after it, and each insertBefore
				// anchors on whatever now sits at retCounter, building DUP, ASTORE, DUP,
				// invocationEventStart in front.
				mn.instructions.insert(mn.instructions.get(retCounter),
						new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/Profiler",
								"invocationEventEnd", "(Ljava/lang/Object;)V"));

				mn.instructions.insert(mn.instructions.get(retCounter),
						new VarInsnNode(ALOAD, mn.maxLocals - 1));

				// With Runnable R on top: DUP, store one copy, DUP, Start takes one, run takes the
				// last, ALOAD reloads R for End.
				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/Profiler",
								"invocationEventStart", "(Ljava/lang/Object;)V"));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new InsnNode(DUP));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new VarInsnNode(ASTORE, mn.maxLocals - 1));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new InsnNode(DUP));

				// retCounter now points at the first DUP; plus 6 reaches invocationEventEnd, and
				// the loop step moves past it.
				retCounter += 6;
			}

		}

	}

	/**
	 * Same rewrite as instrumentAWT.
	 */
	public static void instrumentSWT(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {

		for (int retCounter = 0; retCounter < mn.instructions.size(); retCounter++) {

			AbstractInsnNode curInstr = mn.instructions.get(retCounter);

			if (curInstr.getOpcode() == INVOKEINTERFACE
					&& ((MethodInsnNode) curInstr).name.equals("run")
					&& ((MethodInsnNode) curInstr).owner
							.equals("java/lang/Runnable")) {

				mn.maxLocals++;
				mn.maxStack++;

				mn.instructions.insert(mn.instructions.get(retCounter),
						new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/Profiler",
								"invocationEventEnd", "(Ljava/lang/Object;)V"));

				mn.instructions.insert(mn.instructions.get(retCounter),
						new VarInsnNode(ALOAD, mn.maxLocals - 1));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new MethodInsnNode(INVOKESTATIC, "usi/instrumentation/Profiler",
								"invocationEventStart", "(Ljava/lang/Object;)V"));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new InsnNode(DUP));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new VarInsnNode(ASTORE, mn.maxLocals - 1));

				mn.instructions.insertBefore(mn.instructions.get(retCounter),
						new InsnNode(DUP));

				retCounter += 6;
			}

		}

	}

}

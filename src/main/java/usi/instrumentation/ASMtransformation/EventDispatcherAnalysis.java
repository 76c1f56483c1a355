/*
 * Rewrites one method's bytecode so every run is bracketed by calls to Profiler.episodeStart and
 * Profiler.episodeEnd. It first puts an episodeEnd call before each return instruction, then
 * places episodeStart at the entry. It then appends a catch-all handler over the body that calls
 * episodeEnd and rethrows, so exits by exception are closed too. The cn and min arguments are not
 * read.
 */
package usi.instrumentation.ASMtransformation;

import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

public class EventDispatcherAnalysis implements Opcodes {

	public static void instrument(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {

		// We will solve the problem for inserting the returns
		for (int retCounter = 0; retCounter < mn.instructions.size(); retCounter++) {

			AbstractInsnNode curInstr = mn.instructions.get(retCounter);
			// IRETURN through RETURN is the contiguous block of the six JVM return opcodes, so
			// this range matches every normal exit; ATHROW lies outside it.
			if (curInstr.getOpcode() >= IRETURN
					&& curInstr.getOpcode() <= RETURN) {

				// before each return instruction we insert
				// end cycle
				mn.instructions
						.insertBefore(
								mn.instructions.get(retCounter),
								new MethodInsnNode(INVOKESTATIC,
										"usi/instrumentation/Profiler",
										"episodeEnd", "()V"));

				// The insertion pushes the return one slot right, so this extra step moves past
				// it; without it the loop would find the same return again and keep inserting
				// calls.
				retCounter++;

			}

		}
		// Now we add the try-catch-finally block

		LabelNode tryBegin = new LabelNode(new Label());
		mn.instructions.insertBefore(mn.instructions.getFirst(),
				new MethodInsnNode(INVOKESTATIC,
						"usi/instrumentation/Profiler", "episodeStart", "()V"));

		// The label goes after the first node, which is now the episodeStart call, so that call
		// stays outside the protected range.
		mn.instructions.insert(mn.instructions.getFirst(), tryBegin);

		LabelNode tryEnd = new LabelNode(new Label());
		LabelNode tryFinally = new LabelNode(new Label());

		// Both labels follow the original last instruction, a return or throw, so the handler code
		// below is reached only through the exception table.
		mn.instructions.insert(mn.instructions.getLast(), tryEnd);
		mn.instructions.insert(mn.instructions.getLast(), tryFinally);

		// Adds one local slot for the caught throwable; with maxLocals 3 it becomes 4 and the
		// handler uses slot 3.
		mn.maxLocals++;
		mn.instructions.insert(mn.instructions.getLast(), new VarInsnNode(
				Opcodes.ASTORE, mn.maxLocals - 1));

		mn.instructions.insert(mn.instructions.getLast(), new MethodInsnNode(
				INVOKESTATIC, "usi/instrumentation/Profiler", "episodeEnd",
				"()V"));

		mn.instructions.insert(mn.instructions.getLast(), new VarInsnNode(
				Opcodes.ALOAD, mn.maxLocals - 1));

		mn.instructions.insert(mn.instructions.getLast(), new InsnNode(
				Opcodes.ATHROW));

		// A null catch type makes the handler catch any throwable, like a finally; the range ends
		// at tryEnd, so the handler's own code is not covered.
		TryCatchBlockNode newBlock = new TryCatchBlockNode(tryBegin, tryEnd,
				tryFinally, null);
		mn.tryCatchBlocks.add(newBlock);

	}
}

/*
 * Wraps each method of a class that has code in Profiler episode calls. It adds episodeEnd before
 * every return and episodeStart at entry. A catch-all handler appended at the end also calls
 * episodeEnd before rethrowing, so both normal and exceptional exits end the episode. Only mn is
 * used; cn and min are ignored.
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

public class FullClassInstrumentation implements Opcodes {

	public static void instrument(ClassNode cn, MethodNode mn,
			MethodInsnNode min) {
		
		// An abstract or native method has no code to wrap, and no handler may cover a
		// constructor's super() call.
		if (mn.instructions.size() == 0 || mn.name.equals("<init>"))
			return;
		for (int retCounter = 0; retCounter < mn.instructions.size(); retCounter++) {

			AbstractInsnNode curInstr = mn.instructions.get(retCounter);
			// The six return opcodes are numbered consecutively from IRETURN to RETURN, so one
			// range test matches all of them.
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

				// Skips the return that the insertion just shifted right; otherwise it would be
				// matched again on the next pass and the loop would never end.
				retCounter++;

			}

		}
		// Now we add the try-catch-finally block

		LabelNode tryBegin = new LabelNode(new Label());
		mn.instructions.insertBefore(mn.instructions.getFirst(),
				new MethodInsnNode(INVOKESTATIC,
						"usi/instrumentation/Profiler", "episodeStart", "()V"));

		// Inserted after episodeStart, which now heads the list, so the start call itself is not
		// protected by the handler.
		mn.instructions.insert(mn.instructions.getFirst(), tryBegin);

		LabelNode tryEnd = new LabelNode(new Label());
		LabelNode tryFinally = new LabelNode(new Label());

		// Placed after the method's final return or throw, so execution cannot fall into the
		// handler.
		mn.instructions.insert(mn.instructions.getLast(), tryEnd);
		mn.instructions.insert(mn.instructions.getLast(), tryFinally);

		// Reserves a fresh local for the exception: for example, maxLocals 5 becomes 6 and the
		// throwable goes to slot 5.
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

		// The handler has no catch type, so it catches every throwable. Its range stops before the
		// handler code, which therefore never catches its own rethrow.
		TryCatchBlockNode newBlock = new TryCatchBlockNode(tryBegin, tryEnd,
				tryFinally, null);
		mn.tryCatchBlocks.add(newBlock);

	}
}

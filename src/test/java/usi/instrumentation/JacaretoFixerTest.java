/*
 * Builds a small class whose getVisibleComponent has thirty filler instructions followed by a null
 * check that throws, and writes it as Replay.class into the fixed REPLAY folder. It then runs
 * JacaretoFixer.main, which takes no arguments, and reads ReplayNew.class from the same folder.
 * The test checks that only the five instructions building and throwing the exception were
 * removed, and that a second run replaces an earlier, longer output file.
 */
package usi.instrumentation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

class JacaretoFixerTest implements Opcodes {

	/**
	 * The folder that JacaretoFixer.main reads from and writes to; the test creates it if it is
	 * absent.
	 */
	static final File REPLAY = new File("/Users/exampleuser/Desktop/Documents/LuganoBenchMarks/tools/jacareto/jars/jacareto/replay");

	/**
	 * Parses the class bytes into a tree and returns the first method named getVisibleComponent;
	 * get() throws if the class has none.
	 */
	static MethodNode method(byte[] clazz) {
		ClassNode node = new ClassNode();
		new ClassReader(clazz).accept(node, 0);
		return node.methods.stream().filter(m -> m.name.equals("getVisibleComponent")).findFirst().get();
	}

	@Test
	void theThrowOfALongGetVisibleComponentIsRemoved() throws Exception {
		ClassNode replay = new ClassNode();
		replay.visit(V1_6, ACC_PUBLIC, "jacareto/replay/Replay", null, "java/lang/Object", null);
		MethodNode mn = new MethodNode(ACC_PUBLIC, "getVisibleComponent", "()Ljava/lang/Object;", null, null);
		// Fifteen pairs give indexes 0 to 29, so the load is at 30, the jump at 31, NEW through
		// ATHROW at 32 to 36, the label at 37, and ACONST_NULL and ARETURN at 38 and 39, forty
		// nodes in all.
		for (int i = 0; i < 15; i++) {
			mn.instructions.add(new InsnNode(ICONST_0));
			mn.instructions.add(new InsnNode(POP));
		}
		LabelNode found = new LabelNode();
		mn.instructions.add(new VarInsnNode(ALOAD, 0));
		mn.instructions.add(new JumpInsnNode(IFNONNULL, found));
		mn.instructions.add(new TypeInsnNode(NEW, "java/lang/IllegalStateException"));
		mn.instructions.add(new InsnNode(DUP));
		mn.instructions.add(new LdcInsnNode("no component"));
		mn.instructions.add(new MethodInsnNode(INVOKESPECIAL, "java/lang/IllegalStateException", "<init>", "(Ljava/lang/String;)V", false));
		mn.instructions.add(new InsnNode(ATHROW));
		mn.instructions.add(found);
		mn.instructions.add(new InsnNode(ACONST_NULL));
		mn.instructions.add(new InsnNode(ARETURN));
		// ClassWriter(0) computes neither frames nor maxima, so they are set by hand: three stack
		// slots for the new object, its copy and the message, and one local for this; a V1_6 class
		// may omit stack map frames.
		mn.maxStack = 3;
		mn.maxLocals = 1;
		replay.methods.add(mn);
		ClassWriter writer = new ClassWriter(0);
		replay.accept(writer);
		REPLAY.mkdirs();
		Files.write(new File(REPLAY, "Replay.class").toPath(), writer.toByteArray());
		// Deleting the old output ensures that the file read below was written by this run.
		new File(REPLAY, "ReplayNew.class").delete();

		JacaretoFixer.main(new String[0]);

		MethodNode fixed = method(Files.readAllBytes(new File(REPLAY, "ReplayNew.class").toPath()));
		// Forty nodes minus NEW, DUP, LDC, INVOKESPECIAL and ATHROW leaves 35.
		assertEquals(mn.instructions.size() - 5, fixed.instructions.size());
		for (int i = 0; i < fixed.instructions.size(); i++) {
			assertFalse(fixed.instructions.get(i).getOpcode() == ATHROW || fixed.instructions.get(i).getOpcode() == NEW);
		}
		// After the removal the jump stays at 31 and the label moves to 32, so ACONST_NULL sits at
		// 33 and the jump's target still reaches the return.
		assertEquals(JumpInsnNode.class, fixed.instructions.get(31).getClass());
		assertEquals(ACONST_NULL, fixed.instructions.get(33).getOpcode());

		// A second run over a longer earlier output leaves exactly the new class
		byte[] written = Files.readAllBytes(new File(REPLAY, "ReplayNew.class").toPath());
		// Filling the old output with 100 more bytes than the real class means the equality below
		// holds only if main replaces the file rather than writing over its start.
		Files.write(new File(REPLAY, "ReplayNew.class").toPath(), new byte[written.length + 100]);
		JacaretoFixer.main(new String[0]);
		assertArrayEquals(written, Files.readAllBytes(new File(REPLAY, "ReplayNew.class").toPath()));
	}
}

/*
 * Instruments compiled Java classes under a directory tree by rewriting their bytecode with ASM.
 * The walk reads each .class file, or each class inside a jar, into a ClassNode. instrumentClass
 * then scans every INVOKEVIRTUAL and INVOKEINTERFACE call and hands matching spots to the
 * injection helpers. Results go to "_222" copies, cleanTheMess removes the originals, and
 * renameReminder gives the copies back the original names, so the three passes must run in that
 * order. The cn, mn and min fields are shared between instrumentClass and splitBulb, and the
 * once-only flags are kept per instance.
 */
package usi.instrumentation.lila.statical;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import usi.instrumentation.ASMtransformation.ClassNodeBulb;
import usi.instrumentation.ASMtransformation.EventDispatcherAnalysis;
import usi.instrumentation.ASMtransformation.FullClassInstrumentation;
import usi.instrumentation.ASMtransformation.InvocationEventInstrumenter;
import usi.instrumentation.ASMtransformation.LagPlugin;
import usi.instrumentation.ASMtransformation.LiLaAsyncAnalysis;
import usi.instrumentation.ASMtransformation.ListenerAnalysis;
import usi.instrumentation.ASMtransformation.MethodInstrumentation;
import usi.instrumentation.ASMtransformation.NativeAnalysis;
import usi.instrumentation.ASMtransformation.PaintAnalysis;
import usi.instrumentation.Bulb;
import usi.instrumentation.ClassParentship;
import usi.instrumentation.LiLa;

/**
 * Rewrites the bytecode of every class and jar under a directory tree. Each one is written to a
 * copy with the suffix "_222", the originals that have a copy are deleted, and the copies are then
 * renamed back to the original names. One that fails keeps no copy, so it stays as it was.
 */
public class StaticInsturmentJAR implements Opcodes {

	// just used for execution path
	private ClassNode cn;
	/**
	 * With cn and min, this holds the class, method and call instruction being handled;
	 * instrumentClass sets them while scanning, and splitBulb replaces them with what an
	 * instrumenter returns.
	 */
	private MethodNode mn;
	private MethodInsnNode min;

	// do we instrumented it, or not?
	private boolean instrumentedEventAndDisplay = false;
	/**
	 * These once-only flags are never reset, so one instance injects each hook at most once across
	 * all the classes it processes, including every class of a whole tree walk.
	 */
	private boolean instrumentedInvocationEvent = false;

	/**
	 * Each of these guards a single injection into the async printer or into LagHunter, for the
	 * life of the instance.
	 */
	private boolean LiLaAsyncDone = false;
	private boolean PluginInjectionDone = false;
	private boolean PrefixInjectionDone = false;

	private boolean injection1 = false;
	private boolean injection2 = false;
	private boolean injection3 = false;
	private boolean injection4 = false;
	private boolean injection5 = false;

	// those guys do analysis on potential instrumentation place
	private NativeAnalysis nativeAnalysis = new NativeAnalysis();
	private PaintAnalysis paintAnalysis = new PaintAnalysis();
	private ListenerAnalysis listenerAnalysis = new ListenerAnalysis();

	// this one instruments potential places
	private MethodInstrumentation methodInstrumentation = new MethodInstrumentation();

	/**
	 * These are the kinds passed to MethodInstrumentation.addAt: a listener call, a paint call on
	 * a Component, a paint call on a JComponent, or a native IO call.
	 */
	private static int listener = 1;
	private static int component = 2;
	private static int jcomponent = 3;
	private static int nativeIO = 4;

	public StaticInsturmentJAR() {
	}

	/**
	 * Adopts the class, method and instruction returned by an instrumenter and returns its count,
	 * which instrumentClass uses as the new loop index so that the scan continues from the
	 * position the instrumenter reports.
	 */
	public int splitBulb(ClassNodeBulb cnb) {
		cn = cnb.getClassNode();
		mn = cnb.getMethodNode();
		min = cnb.getMethodInsnNode();
		return cnb.getCnt();
	}

	/**
	 * Applies FullClassInstrumentation to every method. ASM computes the frames and max stack that
	 * the added handlers need. On any exception the input bytes are returned unchanged.
	 */
	public byte[] fullClassInstrument(byte[] classBytes, ClassLoader loader) {
		cn = new ClassNode();
		try {
			ClassReader cr = new ClassReader(classBytes);
			cr.accept(cn, 0);
			Iterator<MethodNode> methodList = cn.methods.iterator();
			while (methodList.hasNext()) {
				mn = methodList.next();
				// min here is whatever an earlier instrumentClass call left behind, or null on a
				// fresh instance.
				FullClassInstrumentation.instrument(cn, mn, min);
			}
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
			cn.accept(cw);
			return cw.toByteArray();
		} catch (Exception ex) {
			System.out.println("ERROR!");
			return classBytes;
		}
	}

	/**
	 * Returns rewritten bytes only when some check changed the tree; otherwise, or on any
	 * exception, it returns the input array. The three exclude flags skip the native, paint and
	 * listener checks, and loader is passed only to those analyses.
	 */
	public byte[] instrumentClass(byte[] classBytes, ClassLoader loader, boolean excludeListener, boolean excludePaint, boolean excludeNative) {
		Bulb b = null;
		boolean somethingIsChanged = false;
		int cnt;
		System.out.println(classBytes.length);
		cn = new ClassNode();
		try {
			ClassReader cr = new ClassReader(classBytes);
			cr.accept(cn, 0);
			System.out.println("!"+cn.name);
			Iterator<MethodNode> methodList = cn.methods.iterator();
			while (methodList.hasNext()) {
				mn = methodList.next();
				// size() is read again on each pass because instrumenters may insert instructions,
				// and cnt itself may be reassigned through splitBulb.
				for (cnt = 0; cnt < mn.instructions.size(); cnt++) {
					AbstractInsnNode currentInstr = mn.instructions.get(cnt);
					if (currentInstr instanceof MethodInsnNode) {
						min = (MethodInsnNode) currentInstr;
						if (min.getOpcode() == INVOKEVIRTUAL || min.getOpcode() == Opcodes.INVOKEINTERFACE) {
							// This stays empty for arrays of primitives, which skips all three
							// analyses. For example, "[[I" gives pos 2, and 'I' is not 'L'.
							// "[Ljava/lang/String;" gives pos 1 and then substring(2, len-1),
							// which is "java/lang/String".
							String realClassName = "";
							if (min.owner.startsWith("[")) {
								int pos = 0;
								while (min.owner.charAt(pos) == '[') {
									pos++;
								}
								// strip the leading 'L' and the trailing ';' of the element type
								if (min.owner.charAt(pos) == 'L') {
									realClassName = min.owner.substring(pos + 1, min.owner.length() - 1);
								}
							}
							else {
								realClassName = min.owner;
							}
							// The hook is placed at the first virtual or interface call found in
							// readAndDispatch or dispatchEvent. A method with no such call gets no
							// hook, and the flag blocks every later match.
							if ((cn.name.equals("java/awt/EventQueue") || cn.name.equals("org/eclipse/swt/widgets/Display"))
									&& (mn.name.equals("readAndDispatch") || mn.name.equals("dispatchEvent"))
									&& !instrumentedEventAndDisplay) {
								instrumentedEventAndDisplay = true;
								somethingIsChanged = true;
								EventDispatcherAnalysis.instrument(cn, mn, min);
							}
							// The same first-call rule applies here, for InvocationEvent.dispatch
							// only.
							if (cn.name.equals("java/awt/event/InvocationEvent") && mn.name.equals("dispatch")
									&& !instrumentedInvocationEvent) {
								instrumentedInvocationEvent = true;
								somethingIsChanged = true;
								InvocationEventInstrumenter.instrumentAWT(cn, mn, min);
							}
							// Each method has its own flag, so both are injected once.
							if (cn.name.endsWith("/LagHunter")) {
								if (mn.name.equals("registerCallBack") && !PluginInjectionDone) {
									PluginInjectionDone = true;
									somethingIsChanged = true;
									LagPlugin.instrumentCallBack(cn, mn, min);
								}
								if (mn.name.equals("getTraceFilePrefix") && !PrefixInjectionDone) {
									PrefixInjectionDone = true;
									somethingIsChanged = true;
									LagPlugin.instrumentGetPrefix(cn, mn, min);
								}
							}
							// This matches any class name ending in the text, with no package
							// separator required.
							if (cn.name.endsWith("LiLaAsynchronousPrinter") && mn.name.equals("print") && !LiLaAsyncDone) {
								LiLaAsyncDone = true;
								somethingIsChanged = true;
								LiLaAsyncAnalysis.instrument(cn, mn, min);
							}
							// The same position can still be matched by the paint and listener
							// checks, which see min as updated by splitBulb.
							if (!excludeNative)
								if (!realClassName.equals("")) {
									// A fresh list goes in on each call, so nothing gathered for
									// one call site carries over to the next.
									b = nativeAnalysis.visitIONativeClass(realClassName, loader, new ArrayList<String>());
									if (b.found) {
										if (NativeAnalysis.lookForSuperClasses) {
											LiLa.parentship.put(realClassName, new ClassParentship(realClassName,
													NativeAnalysis.currentClassParents));
										}
										if (b.potentialMethods.contains(min.name)) {
											somethingIsChanged = true;
											ClassNodeBulb cnb = methodInstrumentation.addAt(cnt, nativeIO, cn, mn, min);
											cnt = splitBulb(cnb);
										}
									}
								}
							if (!excludePaint)
								if (!realClassName.equals("")) {
									boolean found = paintAnalysis.visitPaintClass(realClassName, loader);
									if (found) {
										if (PaintAnalysis.lookForSuperClasses) {
											LiLa.parentship.put(realClassName, new ClassParentship(realClassName,
													PaintAnalysis.currentClassParents));
										}
										// && binds tighter than ||, so a JComponent accepts paint,
										// update or paintComponent, while a Component accepts only
										// paint or update. When both hold, the JComponent kind is
										// chosen.
										if (paintAnalysis.isJComponent() && (min.name.equals("paint") || min.name.equals("update") || min.name.equals("paintComponent")) || paintAnalysis.isComponent() && (min.name.equals("paint") || min.name.equals("update"))) {
											if (paintAnalysis.isJComponent()) {
												ClassNodeBulb cnb = methodInstrumentation.addAt(cnt, jcomponent, cn, mn, min);
												cnt = splitBulb(cnb);
											}
											else {
												ClassNodeBulb cnb = methodInstrumentation.addAt(cnt, component, cn, mn, min);
												cnt = splitBulb(cnb);
											}
											somethingIsChanged = true;
										}
									}
								}
							if (!excludeListener)
								if (!realClassName.equals("")) {
									b = listenerAnalysis.visitClassListener(realClassName, loader, new ArrayList<String>());
									if (b.found) {
										// creating a parentship list
										if (ListenerAnalysis.lookForSuperClasses) {
											LiLa.parentship.put(realClassName, new ClassParentship(realClassName, ListenerAnalysis.currentClassParents));
										}
										boolean found = false;
										// The linear search stops at the first name equal to the
										// called method's name.
										for (int counter = 0; (counter < b.potentialMethods.size()) && !found; counter++) {
											if (b.potentialMethods.get(counter).equals(min.name)) {
												found = true;
											}
										}
										if (found) {
											somethingIsChanged = true;
											ClassNodeBulb cnb = methodInstrumentation.addAt(cnt, listener, cn, mn, min);
											cnt = splitBulb(cnb);
										}
									}
								}
						}
					}
				}
			}
			if (somethingIsChanged) {
				// Flag 0 makes ASM compute neither frames nor max stack, so the output keeps
				// whatever values the tree holds after injection.
				ClassWriter cw = new ClassWriter(0);
				cn.accept(cw);
				return cw.toByteArray();
			}
		} catch (Exception e) {
			return classBytes;
		}
		// This is reached when no check changed anything, so the caller gets the original bytes
		// back.
		return classBytes;
	}

	/**
	 * 
	 * <code>traverseAndInstrument</code> walks directories, reading .class files or jars and writes
	 * instrumented copies next to them with the suffix "_222"; a copy that fails is deleted
	 * 
	 * @param file
	 *           file or directory to process
	 * 
	 */
	private void traverseAndInstrument(File file) {
		if (file.isDirectory()) {
			for (File currentFile : file.listFiles()) {
				traverseAndInstrument(currentFile);
			}
		}
		else if (file.getName().endsWith(".jar")) {
			// try-with-resources closes both the copy and the source jar. The copy's path is the
			// full original path plus "_222".
			try (JarOutputStream outputFile = new JarOutputStream(new FileOutputStream(new File(file + "_222")));
					JarFile jarFile = new JarFile(file)) {
				for (Enumeration<JarEntry> entry = jarFile.entries(); entry.hasMoreElements();) {
					JarEntry current = entry.nextElement();
					// Directory entries are copied over as they are, with no content.
					if (current.isDirectory()) {
						outputFile.putNextEntry(current);
						outputFile.closeEntry();
					}
					else if (current.getName().endsWith(".class")) {
						try {
							BufferedInputStream reader = new BufferedInputStream(jarFile.getInputStream(current));
							// The buffer is sized from the entry's declared size and filled by a
							// single read call.
							byte[] content = new byte[(int) current.getSize()];
							reader.read(content);
							reader.close();
							// With a null loader and all three exclusions on, only the hooks tied
							// to named classes can apply during the tree walk.
							content = instrumentClass(content, null, true, true, true);
							// A new entry carrying only the name is used because instrumentation
							// can change the length, so the old size fields must not be reused.
							outputFile.putNextEntry(new JarEntry(current.getName()));
							outputFile.write(content);
							outputFile.closeEntry();
						} catch (IOException ex) {
							System.out.println("Couldn't read from JAR " + file.getName() + " at the specific entry " + current.getName());
							// Rethrowing hands control to the outer catch, which abandons the rest
							// of the jar and deletes the partial copy.
							throw ex;
						}
					}
					else {
						BufferedInputStream reader = new BufferedInputStream(jarFile.getInputStream(current));
						byte[] content = new byte[(int) current.getSize()];
						reader.read(content);
						reader.close();
						// doesnt count as .class file, let it be whatever it is! It is compressed anew.
						current.setCompressedSize(-1);
						outputFile.putNextEntry(current);
						outputFile.write(content);
						outputFile.closeEntry();
					}
				}
			} catch (IOException e) {
				System.out.println("Couldn't read from JAR " + file.getName());
				// Removing the copy makes cleanTheMess keep the original jar, and renameReminder
				// then has nothing to rename.
				new File(file + "_222").delete();
			}
		}
		else if (file.getName().endsWith(".class")) {
			try {
				BufferedInputStream reader;
				reader = new BufferedInputStream(new FileInputStream(file));
				// The buffer is sized from the file length and filled by one read.
				byte[] content = new byte[(int) file.length()];
				reader.read(content);
				reader.close();
				content = instrumentClass(content, null, true, true, true);
				// The copy is written even when the bytes came back unchanged, so every readable
				// class file is later replaced by its copy.
				BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file + "_222"));
				writer.write(content);
				writer.flush();
				writer.close();
			} catch (IOException ex) {
				System.out.println("Couldn't read from " + file.getName());
				new File(file + "_222").delete();
			}
		}
	}

	/**
	 * Deletes every .jar and .class file in the tree that has a "_222" copy beside it and leaves
	 * other files. The copies survive because they no longer end in .jar or .class.
	 */
	public void cleanTheMess(File file) {
		if (file.isDirectory()) {
			for (File currentFile : file.listFiles()) {
				cleanTheMess(currentFile);
			}
		}
		else if (file.getName().endsWith(".jar") && new File(file + "_222").exists()) {
			file.delete();
		}
		else if (file.getName().endsWith(".class") && new File(file + "_222").exists()) {
			file.delete();
		}
	}

	/**
	 * Strips the trailing four characters "_222" from each copy's absolute path, so that
	 * "A.class_222" becomes "A.class". This must run after cleanTheMess, otherwise the original
	 * still sits at the target name.
	 */
	public void renameReminder(File file) {
		if (file.isDirectory()) {
			for (File currentFile : file.listFiles()) {
				renameReminder(currentFile);
			}
		}
		else if (file.getName().endsWith("_222")) {
			file.renameTo(new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 4)));
		}
	}

	/**
	 * The three passes run in the order they require, each on a new instance, over one fixed
	 * directory.
	 */
	public static void main(String[] args) {
		new StaticInsturmentJAR().traverseAndInstrument(new File("/Users/sampleuser/Desktop/bubblesX"));
		new StaticInsturmentJAR().cleanTheMess(new File("/Users/sampleuser/Desktop/bubblesX"));
		new StaticInsturmentJAR().renameReminder(new File("/Users/sampleuser/Desktop/bubblesX"));
	}
}

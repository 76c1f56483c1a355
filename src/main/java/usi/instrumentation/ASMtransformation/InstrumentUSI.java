package usi.instrumentation.ASMtransformation;

import java.util.ArrayList;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import usi.instrumentation.Bulb;
import usi.instrumentation.ClassParentship;
import usi.instrumentation.LiLa;

/**
 * Holds the class, method and call site currently being transformed; instances are stateful, and
 * the one-time flags persist across every class passed through the same instance.
 */
public class InstrumentUSI implements Opcodes {

	/*
	 * This is the main class for the ASM transformation. Any classfile
	 * transformation is discovered and managed by this class.
	 */

	private ClassNode cn;
	private MethodNode mn;
	private MethodInsnNode min;

	/* one-time instrumentation flags */
	private boolean instrumentedEventAndDisplay = false;
	/**
	 * Once set, a later class with the same name and method is left untouched by this instance.
	 */
	private boolean instrumentedInvocationEvent = false;
	private boolean LiLaAsyncDone = false;
	/**
	 * One flag per LagHunter hook, so registerCallBack and getTraceFilePrefix are each injected once.
	 */
	private boolean PluginInjectionDone = false;
	private boolean PrefixInjectionDone = false;

	private NativeAnalysis nativeAnalysis = new NativeAnalysis();
	private PaintAnalysis paintAnalysis = new PaintAnalysis();
	private ListenerAnalysis listenerAnalysis = new ListenerAnalysis();
	private MethodInstrumentation methodInstrumentation = new MethodInstrumentation();

	/**
	 * Kind codes passed to MethodInstrumentation.addAt to select what is inserted around the call.
	 */
	private static int listener = 1;
	private static int component = 2;
	private static int jcomponent = 3;
	private static int nativeIO = 4;

	/* take over the instrumented nodes and return the instruction counter to resume from */
	public int splitBulb(ClassNodeBulb cnb) {

		// addAt may insert instructions before the call, so the caller must continue from the
		// returned counter rather than its own, or the same call would be visited again.
		cn = cnb.getClassNode();
		mn = cnb.getMethodNode();
		min = cnb.getMethodInsnNode();
		return cnb.getCnt();

	}

	/*
	 * Instrument every method of the class
	 */
	public byte[] fullClassInstrument(byte originalClass[], ClassLoader loader) {

		// A fresh node per call; cn, mn and min are overwritten on every transformation.
		cn = new ClassNode();

		try {

			/* create the reader for the class file */
			ClassReader cr = new ClassReader(originalClass);
			cr.accept(cn, 0);

			/* get method list */
			@SuppressWarnings("unchecked")
			Iterator<MethodNode> methodList = cn.methods.iterator();

			while (methodList.hasNext()) {
				mn = methodList.next();

				// min is whatever the previous transformation left in the field (null on a fresh
				// instance); it is not looked up for this method.
				FullClassInstrumentation.instrument(cn, mn, min);
			}

			/* create output class; the added handlers need their frames and max stack */
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
			cn.accept(cw);
			return cw.toByteArray();

		} catch (Exception ex) {
			System.out.println("ERROR!");
			// Any failure falls back to the unmodified bytes so loading still succeeds.
			return originalClass;
		}

	}

	/* Class transform */
	public byte[] instrumentClass(byte originalClass[], ClassLoader loader,
			boolean excludeListener, boolean excludePaint, boolean excludeNative) {

		Bulb b = null;
		// Stays false unless some hook fires, so untouched classes are returned byte-for-byte.
		boolean somethingIsChanged = false;

		/* create class */
		cn = new ClassNode();

		try {

			/* create reader */
			ClassReader cr = new ClassReader(originalClass);
			cr.accept(cn, 0);

			/* get method list */
			@SuppressWarnings("unchecked")
			Iterator<MethodNode> methodList = cn.methods.iterator();

			while (methodList.hasNext()) {
				mn = methodList.next();

				/* loop on method instructions */
				for (int cnt = 0; cnt < mn.instructions.size(); cnt++) {

					// The size is re-read on each pass because insertions grow the list during the
					// loop.
					AbstractInsnNode currentInstr = mn.instructions.get(cnt);

					/* Of all mnemonics, follow only method calls */
					if (currentInstr instanceof MethodInsnNode) {

						min = (MethodInsnNode) currentInstr;

						/* Follow only virtual methods and interfaces */
						if (min.getOpcode() == INVOKEVIRTUAL || min.getOpcode() == INVOKEINTERFACE) {

							// Empty means the owner is an array of primitives; every analysis
							// below is skipped for it.
							String realClassName = "";

							// Array owners such as "[[Ljava/lang/String;" are reduced to the
							// element class: skip each '[', then drop the leading 'L' and trailing
							// ';', giving "java/lang/String".
							if (min.owner.startsWith("[")) {
								int pos = 0;
								while (min.owner.charAt(pos) == '[')
									pos++;
								if (min.owner.charAt(pos) == 'L')
									realClassName = min.owner.substring(pos + 1,
											min.owner.length() - 1);
							} else
								realClassName = min.owner;

							// These whole-method hooks are guarded by call-site opcodes only
							// incidentally: they fire at the first virtual or interface call found
							// in the method.
							if ((cn.name.equals("java/awt/EventQueue") || cn.name
									.equals("org/eclipse/swt/widgets/Display"))
									&& (mn.name.equals("readAndDispatch") || mn.name
											.equals("dispatchEvent"))
									&& instrumentedEventAndDisplay == false) {

								instrumentedEventAndDisplay = true;
								somethingIsChanged = true;
								EventDispatcherAnalysis.instrument(cn, mn, min);

							}

							if (cn.name.equals("java/awt/event/InvocationEvent")
									&& mn.name.equals("dispatch")
									&& instrumentedInvocationEvent == false) {

								instrumentedInvocationEvent = true;
								somethingIsChanged = true;
								InvocationEventInstrumenter.instrumentAWT(cn,
										mn, min);

							}

							/* inject into the LagHunter plugin */
							if (cn.name.endsWith("/LagHunter")) {
								if (mn.name.equals("registerCallBack")
										&& !PluginInjectionDone) {
									PluginInjectionDone = true;
									somethingIsChanged = true;
									LagPlugin.instrumentCallBack(cn, mn, min);
								}
								
								if (mn.name.equals("getTraceFilePrefix")
										&& !PrefixInjectionDone) {
									PrefixInjectionDone = true;
									somethingIsChanged = true;
									LagPlugin.instrumentGetPrefix(cn, mn, min);
								}
							}

							/*
							 * Modify LiLaAsynchronousPrinter.print so that the
							 * printed event is pushed to PrintTime
							 */
							if (cn.name.endsWith("LiLaAsynchronousPrinter")
									&& mn.name.equals("print")
									&& LiLaAsyncDone == false) {
								LiLaAsyncDone = true;
								somethingIsChanged = true;
								LiLaAsyncAnalysis.instrument(cn, mn, min);
							}

							/* instrument native IO */
							if (!excludeNative && !realClassName.equals("")) {

								// A new empty list per call site so method names gathered for one
								// owner never leak into another.
								b = nativeAnalysis.visitIONativeClass(
										realClassName, loader,
										new ArrayList<String>());

								if (b.found == true) {

									// The lookForSuperClasses and currentClassParents statics are
									// set by the visit just made, so this must be read before any
									// other analysis runs.
									if (NativeAnalysis.lookForSuperClasses == true) {
										LiLa.parentship
												.put(realClassName,
														new ClassParentship(
																realClassName,
																NativeAnalysis.currentClassParents));
									}

									if (b.potentialMethods.contains(min.name)) {
										somethingIsChanged = true;

										ClassNodeBulb cnb = methodInstrumentation
												.addAt(cnt, nativeIO, cn, mn,
														min);
										// Resume after the inserted code so the instrumented call
										// is not matched again.
										cnt = splitBulb(cnb);
									}
								}
							}

							/* instrument paint calls */
							if (!excludePaint && !realClassName.equals("")) {
								/*
								 * is it a possible subclass of Component or
								 * JComponent ?
								 */
								boolean found = paintAnalysis
										.visitPaintClass(realClassName, loader);

								if (found == true) {

									if (PaintAnalysis.lookForSuperClasses == true) {
										LiLa.parentship
												.put(realClassName,
														new ClassParentship(
																realClassName,
																PaintAnalysis.currentClassParents));
									}

									/*
									 * is it a possible subclass of JComponent
									 * and min.name is paint, update or
									 * paintComponent, or is it a possible
									 * subclass of Component and min.name is
									 * paint or update?
									 */
									if ((paintAnalysis.isJComponent() && (min.name
											.equals("paint")
											|| min.name.equals("update") || min.name
											.equals("paintComponent")))
											|| (paintAnalysis.isComponent() && (min.name
													.equals("paint") || min.name
													.equals("update")))) {

										// JComponent is checked first so a class matching both is
										// instrumented only as a JComponent paint call.
										if (paintAnalysis.isJComponent()) {
											// instrument as JComponent paint call
											ClassNodeBulb cnb = methodInstrumentation
													.addAt(cnt, jcomponent, cn,
															mn, min);
											cnt = splitBulb(cnb);
										} else {
											// instrument as Component paint call
											ClassNodeBulb cnb = methodInstrumentation
													.addAt(cnt, component, cn,
															mn, min);
											cnt = splitBulb(cnb);
										}

										somethingIsChanged = true;

									}
								}
							}

							/* instrument listener methods */
							if (!excludeListener && !realClassName.equals("")) {
								/* is it a possible Listener? */

								boolean found = false;
								b = listenerAnalysis.visitClassListener(
										realClassName, loader,
										new ArrayList<String>());

								if (b.found == true) {

									if (ListenerAnalysis.lookForSuperClasses) {
										LiLa.parentship
												.put(realClassName,
														new ClassParentship(
																realClassName,
																ListenerAnalysis.currentClassParents));
									}

									// Linear search stops at the first match.
									for (int counter = 0; counter < b.potentialMethods
											.size() && found == false; counter++) {
										if (b.potentialMethods.get(counter)
												.equals(min.name))
											found = true;
									}

									/* is the method a possible listener? */
									if (found == true) {

										somethingIsChanged = true;

										ClassNodeBulb cnb = methodInstrumentation
												.addAt(cnt, listener, cn, mn,
														min);
										cnt = splitBulb(cnb);
									}
								}
							}
						}
					}
				}
			}

			/*
			 * if something is changed return instrumented class, else return
			 * original
			 */
			if (somethingIsChanged) {

				/* create output class */
				ClassWriter cw = new ClassWriter(0);
				cn.accept(cw);
				return cw.toByteArray();

			} else
				return originalClass;

		} catch (Exception ex) {
			// Unlike fullClassInstrument, failures are silent.
			return originalClass;
		}

	}

}

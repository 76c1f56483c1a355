/*
 * Decides whether a class descends from java.awt.Component or javax.swing.JComponent by walking
 * its superclass chain with ASM, and records which of the two was reached in isComponent or
 * isJComponent. Because the walk stops at whichever of the two it meets first, a Swing class
 * reports JComponent while a plain AWT class reports Component. Results are cached in static maps
 * shared by all instances, and ancestors passed on the way are gathered into currentClassParents.
 */
package usi.instrumentation.ASMtransformation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import usi.instrumentation.ClassParentship;
import usi.instrumentation.LiLa;
import usi.instrumentation.Settings;

public class PaintAnalysis {

	private static HashMap<String, Boolean> paintCheckedClass = new HashMap<String, Boolean>(); // used to cache inside the class
	/**
	 * For classes cached as true, which root was reached: "Component" or "JComponent".
	 */
	private static HashMap<String, String> paintHashedType = new HashMap<String, String>(); // used to cache inside the class
	/**
	 * Instance flags reset on each visitPaintClass call and read through the getters after it
	 * returns.
	 */
	private boolean isComponent = false;
	private boolean isJComponent = false;
	public static ArrayList<String> currentClassParents;
	public static boolean lookForSuperClasses;

	public PaintAnalysis() {

	}

	public boolean visitPaintClass(String className, ClassLoader loader) {
		isComponent = false;
		isJComponent = false;
		lookForSuperClasses = true;
		// When parents are already recorded for this class, gathering them is switched off for the
		// whole walk.
		if (LiLa.parentship.containsKey(className))
			lookForSuperClasses = false;
		else
			currentClassParents = new ArrayList<String>();

		return visitPaintClassReflex(className, loader, true);
	}

	private boolean visitPaintClassReflex(String className, ClassLoader loader, boolean first) {
		className = className.replace('.', '/');
		try {
			if (className.equals("java/lang/Object")) // il root di tutte le classi
				return false;

			// Both roots end the walk before being added to currentClassParents; JComponent is
			// matched by name, so a Swing class never climbs on to Component.
			if (className.equals("java/awt/Component")) {
				isComponent = true;
				return true;
			}
			if (className.equals("javax/swing/JComponent")) {
				isJComponent = true;
				return true;
			}

			// A cache hit restores the root flag from paintHashedType, which is always filled
			// before a true result is cached.
			if ( (Settings.decisionCache) && (paintCheckedClass.get(className) != null)) {
				if (paintCheckedClass.get(className).booleanValue()) { // il metodo paint e' stato trovato durante un'esplorazione precendete
					if (paintHashedType.get(className).equals("Component"))
						isComponent = true;
					else
						isJComponent = true;

					if (lookForSuperClasses ) {
						ClassParentship myParents = LiLa.parentship.get(className);
						if (myParents != null) {
							ArrayList<String> temp = myParents.getParents();
							currentClassParents.add(className);
							for (String p : temp)
								currentClassParents.add(p);
							return true;
						}
					}
					return true;
				}
				else {
					return false;
				}
			}

			if (loader == null)
				loader = ClassLoader.getSystemClassLoader();

			InputStream inputCls = loader.getResourceAsStream(className + ".class");
			if (inputCls == null)
				return false;

			ClassNode cnode = new ClassNode();
			ClassReader cr = new ClassReader(inputCls);
			inputCls.close();
			cr.accept(cnode, 0); // Reads the bytecode of a class and makes the given visitor visit it.

			// The starting class itself is left out; only ancestors reached by recursion are
			// added.
			if (lookForSuperClasses && !first)
				currentClassParents.add(className);
			boolean result = visitPaintClassReflex(cnode.superName, loader, false);

			if (result) {
				// isComponent is set only when the walk reached java/awt/Component, so any other
				// true result means JComponent.
				if (isComponent)
					paintHashedType.put(className, "Component");
				else
					paintHashedType.put(className, "JComponent");
			}

			paintCheckedClass.put(className, result);
			return result;
		}
		catch (Exception ex) {
			// Exceptions give false, and nothing is cached for the class.
			return false;
		}
	}

	public boolean isJComponent() {
		return isJComponent;
	}

	public boolean isComponent() {
		return isComponent;
	}

}

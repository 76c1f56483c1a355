/*
 * Collects the names of native methods declared by a class and its superclasses, reading class
 * bytes through a class loader with ASM. visitIONativeClass sets the shared static walk state and
 * skips a fixed set of apple/awt name prefixes. visitIONativeReflex then climbs the superclass
 * chain recursively, merging names without duplicates. Per-class results go into static caches,
 * which are consulted when Settings.decisionCache is on, and ancestors met on the way are gathered
 * into currentClassParents unless LiLa.parentship already holds the starting class.
 */
package usi.instrumentation.ASMtransformation;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import usi.instrumentation.Bulb;
import usi.instrumentation.ClassParentship;
import usi.instrumentation.LiLa;
import usi.instrumentation.Settings;

public class NativeAnalysis implements Opcodes {

	/**
	 * Per class, whether it or an ancestor yielded native methods; a missing key means the class
	 * has not been examined.
	 */
	private static HashMap<String, Boolean> nativeCheckedClass = new HashMap<String, Boolean>(); // used to cache inside the class
	/**
	 * Per class, the merged native names last computed for it, including those inherited from
	 * ancestors.
	 */
	private static HashMap<String, ArrayList<String>> nativeHashedMethods = new HashMap<String, ArrayList<String>>(); // used to cache inside the class

	/**
	 * Ancestors gathered during the current walk; recreated only when the starting class has no
	 * parentship entry.
	 */
	public static ArrayList<String> currentClassParents;
	public static boolean lookForSuperClasses;

	public NativeAnalysis() {

	}

	public Bulb visitIONativeClass(String cn, ClassLoader loader, ArrayList<String> nativeMethodsList) {
		// When parents are already recorded for this class, gathering them is switched off for the
		// whole walk.
		lookForSuperClasses = true;
		if (LiLa.parentship.containsKey(cn))
			lookForSuperClasses = false;
		else
			currentClassParents = new ArrayList<String>();

		if (!cn.startsWith("apple/awt/OSXO") && 
				!cn.startsWith("apple/awt/CText") && 
				!cn.startsWith("apple/awt/CCanvas") &&
				!cn.startsWith("apple/awt/Container") &&
				!cn.startsWith("apple/awt/CPanel")  && 
				!cn.startsWith("apple/awt/CButton") &&
				!cn.startsWith("apple/awt/CChoice") &&
				!cn.startsWith("apple/awt/CMenu") &&
				!cn.startsWith("apple/awt/CCheckboxMenuItem") &&
				!cn.startsWith("apple/awt/CGraphics") &&
				!cn.startsWith("apple/awt/CFrame")  && 
				!cn.startsWith("apple/awt/CWindow")  && 
				!cn.startsWith("apple/awt/Component") && 
				!cn.startsWith("apple/awt/CImage") && 
				!cn.startsWith("apple/awt/CDrop") ) {

			return visitIONativeReflex(cn, loader, nativeMethodsList, true);
		}
		return new Bulb(false, nativeMethodsList);

	}

	private Bulb visitIONativeReflex(String className, ClassLoader loader, ArrayList<String> nativeMethodsList, boolean first) {
		// Accepts dotted names too; the cache and the resource lookup use the slash form.
		className = className.replace('.', '/');
		try {
			if (className.equals("java/lang/Object")) // il root di tutte le classi
				return new Bulb(false, nativeMethodsList);

			// A cached positive result merges the stored names, and when gathering it appends the
			// class and its recorded parents, instead of reading bytes again; a cached true
			// without a stored list counts as not found.
			if (Settings.decisionCache && nativeCheckedClass.get(className) != null) {
				if (nativeCheckedClass.get(className).booleanValue()) { // metodi nativi trovati durante un'esplorazione precendete
					ArrayList<String> methods = nativeHashedMethods.get(className);
					if (methods != null) {
						for (int i = 0; i < methods.size(); i++) {
							if (nativeMethodsList.indexOf(methods.get(i)) == -1) {
								nativeMethodsList.add(methods.get(i));
							}
						}
						if (lookForSuperClasses) {
							ClassParentship myParents = LiLa.parentship.get(className);
							if (myParents != null) {
								ArrayList<String> temp = myParents.getParents();
								currentClassParents.add(className);
								for (String p : temp)
									currentClassParents.add(p);
							}
						}
						return new Bulb(true, nativeMethodsList);
					}
					else {
						return new Bulb(false, nativeMethodsList);
					}
				}
				else
					return new Bulb(false, nativeMethodsList);
			}

			if (loader == null)
				loader = ClassLoader.getSystemClassLoader();

			InputStream inputCls = loader.getResourceAsStream(className + ".class");
			// A class whose bytes cannot be located is reported as not found and is not cached.
			if (inputCls == null)
				return new Bulb(false, nativeMethodsList);

			ClassNode cn = new ClassNode();
			ClassReader cr = new ClassReader(inputCls);
			inputCls.close();
			cr.accept(cn, 0);

			Iterator<MethodNode> methodList = cn.methods.iterator();
			while (methodList.hasNext()) {
				MethodNode mn = methodList.next();
				// Only names are kept, so overloaded natives collapse into one entry.
				if ( (mn.access & ACC_NATIVE) > 0) { // 0x100 if we have a native method
					// update the nativeMethodList
					if (nativeMethodsList.indexOf(mn.name) == -1)
						nativeMethodsList.add(mn.name);
				}
			}

			// The starting class itself is left out; only ancestors reached by recursion are
			// added.
			if (lookForSuperClasses && !first)
				currentClassParents.add(cn.name);
			// The superclass gets a list of its own, so its cache entry holds only its natives.
			Bulb superBulb = visitIONativeReflex(cn.superName, loader, new ArrayList<String>(), false);
			if (superBulb.found) // aggiungo i nativi della superclasse
				for (int temp = 0; temp < superBulb.potentialMethods.size(); temp++) {
					if (nativeMethodsList.indexOf(superBulb.potentialMethods.get(temp)) == -1) {
						nativeMethodsList.add(superBulb.potentialMethods.get(temp));
					}
				}

			nativeHashedMethods.put(className, nativeMethodsList);

			// A class counts as found if it or any ancestor yields natives, so a class with none
			// whose superclass declares one is cached true with the superclass's names.
			if (nativeMethodsList.size() > 0 || superBulb.found) {
				nativeCheckedClass.put(className, true);
				return new Bulb(true, nativeMethodsList);
			}
			else {
				nativeCheckedClass.put(className, false);
				return new Bulb(false, nativeMethodsList);
			}
		}
		catch (Exception ex) {
			// Any failure while reading or walking gives not found, with the list as accumulated
			// so far, and nothing is cached for this class.
			return new Bulb(false, nativeMethodsList);
		}
	}

}

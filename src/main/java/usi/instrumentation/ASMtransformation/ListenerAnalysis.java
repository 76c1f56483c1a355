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

/**
 * Decides whether a class reaches java.util.EventListener or the SWT Listener interface via its
 * interfaces or superclasses, and collects the method names of those interfaces.
 */
public class ListenerAnalysis implements Opcodes {

	/*
	 * This class examines if any object is derived by Listener. Recursion on
	 * superclasses and interfaces is executed.
	 */

	/* For decision cache */
	private static HashMap<String, Boolean> listenerCheckedClass = new HashMap<String, Boolean>();
	/**
	 * Maps a class or interface to the method list returned for it; the list object is shared with
	 * the caller, not copied. Each superclass and interface is walked with a list of its own, so
	 * its entry holds only its own methods.
	 */
	private static HashMap<String, ArrayList<String>> listenerHashedMethods = new HashMap<String, ArrayList<String>>();

	public static ArrayList<String> currentClassParents;
	public static boolean lookForSuperClasses;

	public Bulb visitClassListener(String className, ClassLoader loader,
			ArrayList<String> myPotentialMethods) {

		// Parents are collected only for a class not yet in LiLa.parentship; this state is static
		// and reset on each top-level call.
		lookForSuperClasses = true;
		if (LiLa.parentship.containsKey(className))
			lookForSuperClasses = false;
		else
			currentClassParents = new ArrayList<String>();

		return visitClassListenerReflex(className, loader, myPotentialMethods,
				true);

	}

	/* Recursive implementation: return Bulb */
	private Bulb visitClassListenerReflex(String className, ClassLoader loader,
			ArrayList<String> myPotentialMethods, boolean firstClass) {

		// Names are normalised to internal form so cache keys and resource paths match.
		className = className.replace('.', '/');

		/* uncheckable class? */
		if (className.equals("java/lang/Object"))
			return new Bulb(false, myPotentialMethods);

		/* remember decision to do not always check all class */
		Boolean evListen = listenerCheckedClass.get(className);

		// A cached true with no stored method list is reported as not a listener.
		if (Settings.decisionCache && listenerCheckedClass.get(className) != null) {

			if (evListen) {
				ArrayList<String> hashedList = listenerHashedMethods
						.get(className);

				if (hashedList != null) {

					for (int i = 0; i < hashedList.size(); i++)
						if (myPotentialMethods.indexOf(hashedList.get(i)) == -1)
							myPotentialMethods.add(hashedList.get(i));

					if (lookForSuperClasses) {
						ClassParentship myParents = LiLa.parentship
								.get(className);
						if (myParents != null) {
							ArrayList<String> temp = myParents.getParents();

							// On a cache hit the class and its recorded parents are added in one
							// step, since the recursion that would add them is skipped.
							currentClassParents.add(className);

							for (String p : temp)
								currentClassParents.add(p);

						}
					}

					return new Bulb(true, myPotentialMethods);
				} else
					return new Bulb(false, myPotentialMethods);
			} else
				return new Bulb(false, myPotentialMethods);
		}

		try {

			boolean passThrough = false;
			boolean itIsEventListener = false;

			/* get the stream to access the raw data for the inputClass */
			if (loader == null)
				loader = ClassLoader.getSystemClassLoader();

			InputStream inputCls = loader.getResourceAsStream(className
					+ ".class");

			/* class file not available */
			if (inputCls == null)
				return new Bulb(false, myPotentialMethods);

			ClassNode cn = new ClassNode();

			/* create class reader */
			ClassReader cr = new ClassReader(inputCls);
			inputCls.close();

			/* create out structures */
			cr.accept(cn, 0);

			/* is the class itself an interface? */
			if ((cn.access & ACC_INTERFACE) > 0) {
				Bulb b = visitInterfaceListenerReflex(cn.name, loader,
						myPotentialMethods);

				for (int temp = 0; temp < b.potentialMethods.size(); temp++)
					if (myPotentialMethods.indexOf(b.potentialMethods.get(temp)) == -1)
						myPotentialMethods.add(b.potentialMethods.get(temp));

				if (b.found) {
					itIsEventListener = true;
				}
				passThrough = true;

			} else {
				/* is one of the implemented interfaces a listener? */

				Bulb[] b = new Bulb[cn.interfaces.size()];

				for (int cnt = 0; cnt < cn.interfaces.size(); cnt++) {
					b[cnt] = visitInterfaceListenerReflex(cn.interfaces.get(cnt),
							loader, new ArrayList<String>());

					if (b[cnt].found == true)
						itIsEventListener = true;

				}

				for (int cnt = 0; cnt < cn.interfaces.size(); cnt++)
					if (b[cnt].found) {
						for (int temp = 0; temp < b[cnt].potentialMethods
								.size(); temp++)
							if (myPotentialMethods.indexOf(b[cnt].potentialMethods
									.get(temp)) == -1)
								myPotentialMethods
										.add(b[cnt].potentialMethods.get(temp));
						itIsEventListener = true;

					}

			}

			/* remember analysis */
			listenerHashedMethods.put(className, myPotentialMethods);

			// The starting class is not listed as its own parent.
			if (lookForSuperClasses && !firstClass)
				currentClassParents.add(cn.name);

			if (passThrough)
				if (itIsEventListener)
					return new Bulb(true, myPotentialMethods);
				else
					return new Bulb(false, myPotentialMethods);
			else {
				/* recursion on superclasses */

				Bulb results = visitClassListenerReflex(cn.superName, loader,
						new ArrayList<String>(), false);

				if (results.found == true)
					for (int temp = 0; temp < results.potentialMethods.size(); temp++)
						if (myPotentialMethods.indexOf(results.potentialMethods
								.get(temp)) == -1)
							myPotentialMethods
									.add(results.potentialMethods.get(temp));

				if (itIsEventListener || results.found) {
					listenerCheckedClass.put(className, true);
					return new Bulb(true, myPotentialMethods);
				} else {
					listenerCheckedClass.put(className, false);
					return new Bulb(false, myPotentialMethods);
				}

			}

		} catch (Exception ex) {
			return new Bulb(false, myPotentialMethods);
		}

	}

	/* Recursion function on Interfaces. */
	private Bulb visitInterfaceListenerReflex(String currentInterface,
			ClassLoader loader, ArrayList<String> myPotentialMethods) {

		/*
		 * is java.util.EventListener or org.eclipse.swt.widgets.Listener?
		 */
		currentInterface = currentInterface.replace('.', '/');

		try {

			if (currentInterface.equals("java/util/EventListener")
					|| currentInterface
							.equals("org/eclipse/swt/widgets/Listener"))
				return new Bulb(true, myPotentialMethods);

			/*
			 * remember decision to do not always check all class
			 */
			Boolean evListen = listenerCheckedClass.get(currentInterface);

			if (Settings.decisionCache
					&& listenerCheckedClass.get(currentInterface) != null) {

				if (evListen) {
					ArrayList<String> hashedList = listenerHashedMethods
							.get(currentInterface);

					for (int i = 0; i < hashedList.size(); i++)
						if (myPotentialMethods.indexOf(hashedList.get(i)) == -1)
							myPotentialMethods.add(hashedList.get(i));

					return new Bulb(true, myPotentialMethods);
				} else
					return new Bulb(false, myPotentialMethods);
			}

			/* get the stream to access the raw data for the inputClass */
			if (loader == null)
				loader = ClassLoader.getSystemClassLoader();

			InputStream in = loader.getResourceAsStream(currentInterface
					+ ".class");

			/* class file not available */
			if (in == null) {
				// A missing class file is cached as negative so it is not looked up again.
				listenerCheckedClass.put(currentInterface, false);
				return new Bulb(false, myPotentialMethods);
			}

			ClassNode cn = new ClassNode();

			/* create class reader */
			ClassReader cr = new ClassReader(in);
			in.close();

			/* create out structures */
			cr.accept(cn, 0);

			boolean wasEventListener = false;

			/* is one of the superinterfaces a listener? */

			Bulb[] b = new Bulb[cn.interfaces.size()];

			for (int cnt = 0; cnt < cn.interfaces.size(); cnt++) {

				b[cnt] = visitInterfaceListenerReflex(cn.interfaces.get(cnt),
						loader, new ArrayList<String>());

				if (b[cnt].found == true)
					wasEventListener = true;
			}

			// Only interfaces below a listener contribute their declared method names.
			if (wasEventListener) {

				/* save all potential listeners methods */
				@SuppressWarnings("unchecked")
				Iterator<MethodNode> methodList = cn.methods.iterator();

				while (methodList.hasNext()) {

					MethodNode mn = methodList.next();

					if (myPotentialMethods.indexOf(mn.name) == -1)
						myPotentialMethods.add(mn.name);

				}

			}

			for (int cnt = 0; cnt < cn.interfaces.size(); cnt++)
				if (b[cnt].found)
					for (int temp = 0; temp < b[cnt].potentialMethods.size(); temp++)
						if (myPotentialMethods.indexOf(b[cnt].potentialMethods
								.get(temp)) == -1)
							myPotentialMethods
									.add(b[cnt].potentialMethods.get(temp));

			/* remember analysis */
			listenerHashedMethods.put(currentInterface, myPotentialMethods);

			/* was one of the superinterfaces an event listener? */
			if (wasEventListener) {
				listenerCheckedClass.put(currentInterface, true);
				return new Bulb(true, myPotentialMethods);
			} else {
				listenerCheckedClass.put(currentInterface, false);
				return new Bulb(false, myPotentialMethods);
			}

		} catch (Exception ex) {
			return new Bulb(false, myPotentialMethods);
		}

	}

}

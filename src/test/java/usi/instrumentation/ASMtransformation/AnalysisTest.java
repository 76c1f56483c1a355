/*
 * Exercises NativeAnalysis and ListenerAnalysis on real JDK classes, in an order chosen so that
 * later queries hit entries cached by earlier ones. visitIONativeClass reports whether a class or
 * its superclasses declare native methods, and their names. visitClassListener reports the
 * listener methods of a class. The checks confirm that the cached entries of a superclass or
 * interface do not pick up methods found only while analysing a subclass.
 */
package usi.instrumentation.ASMtransformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import usi.instrumentation.Bulb;

/** The native and listener analyses the agent decides its call sites with, and their caches. */
class AnalysisTest {

	@Test
	void onlyClassesWithNativeMethodsInTheirHierarchyAreReported() {
		NativeAnalysis analysis = new NativeAnalysis();
		// Each call takes an internal class name, null, and a fresh empty list, and returns a Bulb
		// whose found flag and potentialMethods list give the result.
		Bulb file = analysis.visitIONativeClass("java/io/FileInputStream", null, new ArrayList<String>());
		assertTrue(file.found && file.potentialMethods.contains("readBytes"), file.potentialMethods.toString());
		// Its superclass, now cached, has no native methods
		Bulb input = analysis.visitIONativeClass("java/io/InputStream", null, new ArrayList<String>());
		assertFalse(input.found, input.potentialMethods.toString());
		// A class without natives yields an empty list rather than null.
		assertEquals(List.of(), input.potentialMethods);
		assertFalse(analysis.visitIONativeClass("java/util/ArrayList", null, new ArrayList<String>()).found);
		// A subclass inherits its superclass's natives
		assertTrue(analysis.visitIONativeClass("java/util/concurrent/ForkJoinWorkerThread", null, new ArrayList<String>()).potentialMethods
				.contains("currentThread"));
	}

	@Test
	void eachCachedListenerHoldsOnlyItsOwnMethods() {
		// The subclass is queried first so that its superclass and interfaces get cached while it
		// is analysed; the queries after it read those cached entries.
		ListenerAnalysis analysis = new ListenerAnalysis();
		// DnDEventMulticaster extends AWTEventMulticaster, both listeners of several interfaces
		assertTrue(analysis.visitClassListener("java/awt/dnd/DnDEventMulticaster", null, new ArrayList<String>()).potentialMethods
				.containsAll(List.of("dragMouseMoved", "actionPerformed")));
		List<String> parent = analysis.visitClassListener("java/awt/AWTEventMulticaster", null, new ArrayList<String>()).potentialMethods;
		assertTrue(parent.contains("actionPerformed"), parent.toString());
		assertFalse(parent.contains("dragMouseMoved"), parent.toString());
		// The interface on its own must give exactly its single method, with nothing from the
		// classes that implement it.
		assertEquals(List.of("dragMouseMoved"),
				analysis.visitClassListener("java/awt/dnd/DragSourceMotionListener", null, new ArrayList<String>()).potentialMethods);
	}
}

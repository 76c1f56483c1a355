/*
 * Declares an empty abstract base type with no members.
 */
package usi.instrumentation;

public abstract class Analyser {
		
}

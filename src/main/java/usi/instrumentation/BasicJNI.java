/*
 * Declares one no-argument operation, toggle1, with no return value.
 */
package usi.instrumentation;

public interface BasicJNI
{
	public void toggle1();
}

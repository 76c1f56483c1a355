/*
 * Declares one operation, put, that accepts any object.
 */
package usi.instrumentation;

public interface Async
{
	
	public void put(Object s);

}

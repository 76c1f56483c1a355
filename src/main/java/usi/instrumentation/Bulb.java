/*
 * Pairs a found flag with a list of method name strings; the constructor sets both and both stay
 * public and mutable.
 */
package usi.instrumentation;

import java.util.List;

public class Bulb 
{
	public boolean found;
	public List<String> potentialMethods;
	
	public Bulb(boolean f, List<String> pm)
	{
		found=f;
		potentialMethods=pm;
	}
	
}

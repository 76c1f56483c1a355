package usi.instrumentation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Class ClassParentship.
 */

public class ClassParentship implements Serializable
{
	
	/** The class name. */
	private String className;
	
	/** The parents. */
	private ArrayList<String> parents;
	
	/**
	 * The Constructor.
	 *
	 * @param className the class name
	 * @param parents the parents
	 */
	public ClassParentship(String className, ArrayList<String> parents)
	{
		// The list is stored as given, so later changes by the caller appear here.
		this.parents=parents;
		this.className=className;		
	}		
		
	
	/**
	 * Gets the class name.
	 *
	 * @return the class name
	 */
	public String getClassName() {
		return className;
	}

	@Override
	public String toString()
	{
		// Returns null, so string concatenation shows "null" and code that uses the result as an
		// object gets null.
		return null;		
	}			

	/**
	 * Gets the parents.
	 *
	 * @return the parents
	 */
	public ArrayList<String> getParents() {
		return parents;
	}	

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 7028361877359828223L;

	
}

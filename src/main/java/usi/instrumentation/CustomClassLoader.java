package usi.instrumentation;

import java.net.URL;
import java.net.URLClassLoader;

/*
 Plain URL class loader over the given URLs
 */

public class CustomClassLoader extends URLClassLoader
{
	/**
	 * Passes the URLs straight to URLClassLoader, which uses the default parent loader.
	 */
	public CustomClassLoader(URL[] url)
	{
		super(url);						
	}

}

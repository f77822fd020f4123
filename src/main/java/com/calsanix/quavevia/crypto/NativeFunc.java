/*
 * Gives single-instance access to two calls in the native QuaveviaClient library, a key store
 * fetch and a root check. The static block tries the load once per class load and records the
 * outcome in libraryLoaded. Each public method checks that flag first and throws NativeException
 * rather than reaching a native method that is not linked.
 */
package com.calsanix.quavevia.crypto;

import java.security.KeyStore;

import util.ContextUtil;

import exception.NativeException;

public class NativeFunc
{
private static NativeFunc	instance = null;
private static boolean		libraryLoaded = false;

static
{
	try
	{
		System.loadLibrary ("QuaveviaClient");
	
		libraryLoaded = true;
	}
	catch (UnsatisfiedLinkError e)
	{
		libraryLoaded = false;
	}
}

private NativeFunc ()
{
	
}

/**
 * Creates the instance on first call and returns the same one afterwards.
 */
public static NativeFunc getInstance ()
{
	if (instance == null)
		instance = new NativeFunc ();
	
	return instance;
}

public KeyStore fetchKeyStore () throws NativeException
{
	if (libraryLoaded == false)
		throw new NativeException ("Library not found");
	
	return (KeyStore)getKeyStore ();
}

public boolean isRooted () throws NativeException
{
    if (!libraryLoaded)
	    throw new NativeException ("Library not found");

    // Candidate paths of the "su" binary, checked natively
    String[] arr = new String[ContextUtil.suDirectories.length];
    // Each suDirectories entry gets "su" appended, so a directory ending in a separator yields
    // that directory's su path.
    for (int indx = 0; indx < arr.length; indx ++) {
        arr[indx] = ContextUtil.suDirectories[indx] + "su";
    }

	// Any positive count from the native check counts as rooted; zero or negative does not.
	return (rootCheck(arr) > 0);
}

private native int rootCheck (Object[] oKeyName) throws NativeException;
private native Object getKeyStore () throws NativeException;
}

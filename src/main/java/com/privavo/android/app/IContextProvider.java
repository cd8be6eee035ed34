/*
 * Supplies an Android Context to classes that need one.
 */
package com.privavo.android.app;

import android.content.Context;

/**
 * Interface for classes and subclasses to obtain the Context class.
 */
public interface IContextProvider
{
	Context GetContext();
}

/*
 * Supplies the Activity in addition to the Context from IContextProvider.
 */
package com.privavo.android.app;

import android.app.Activity;

/**
 * Interface for classes and subclasses to obtain the Activity.
 */
public interface IActivityProvider extends IContextProvider
{
	Activity GetActivity();
}

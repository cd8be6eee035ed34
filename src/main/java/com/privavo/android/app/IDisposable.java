/*
 * Types that release their resources when Dispose is called.
 */
package com.privavo.android.app;

/**
 * Interface for objects that release their resources on disposal.
 */
public interface IDisposable
{
	void Dispose();
}

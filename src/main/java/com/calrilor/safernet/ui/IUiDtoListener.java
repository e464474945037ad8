/*
 * Generic callback passed the changed value of type T.
 */
package com.calrilor.safernet.ui;

public interface IUiDtoListener<T> {
	void onChanged( T e );
}

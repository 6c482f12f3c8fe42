// Stand-in for Play Games Services' AnnotatedData (not served; no Play services on these machines).
package com.google.android.gms.games;

public class AnnotatedData<T>
{
	private final T mData;

	AnnotatedData(T data)
	{
		mData = data;
	}

	public T get()
	{
		return mData;
	}
}

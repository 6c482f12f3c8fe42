package com.elritia.phoenixunity;

public final class R
{
	private R() {}
}

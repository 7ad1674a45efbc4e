package com.seltenor.LuluSpeed;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

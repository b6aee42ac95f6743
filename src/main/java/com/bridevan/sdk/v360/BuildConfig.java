package com.bridevan.sdk.v360;

// Wrapper for environment-specific properties.
public final class BuildConfig {
   public static final boolean DEBUG = false;
}

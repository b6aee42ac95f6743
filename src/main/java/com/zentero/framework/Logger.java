/*
 * Passes error and warning logs straight to android.util.Log with the same tag, message and
 * throwable, holding no state.
 */
package com.zentero.framework;

import android.util.Log;

/**
 * The framework's log, onto android.util.Log.
 */
public class Logger {
   public static void e( String tag, String message, Throwable t ) {
      Log.e( tag, message, t );
   }


   public static void w( String tag, String message ) {
      Log.w( tag, message );
   }


   public static void w( String tag, String message, Throwable t ) {
      Log.w( tag, message, t );
   }
}

/*
 * Unchecked IllegalArgumentException subtype thrown for failed SDK setup and null listeners.
 */
package com.ixvoza.netperform;

public class NetPerformException extends IllegalArgumentException {

   public NetPerformException(String message) {
      super(message);
   }
}

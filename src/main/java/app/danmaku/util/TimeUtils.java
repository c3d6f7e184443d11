/*
 * Static wrappers over Android SystemClock for time since boot and a sleep that ignores
 * interrupts.
 */
package app.danmaku.util;

import android.os.SystemClock;

public class TimeUtils {
   public static final long elapsedRealtime(){
       return SystemClock.elapsedRealtime();
   }
   public static final void sleep(long ms){
       SystemClock.sleep(ms);
   }
}

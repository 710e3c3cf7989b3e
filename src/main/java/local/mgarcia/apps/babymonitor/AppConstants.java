/*
 * Builds two storage path strings once, when the class is first loaded, from the external storage
 * directory, and holds a fixed string table shared as a public array.
 */
package local.mgarcia.apps.babymonitor;

import android.os.Environment;

public final class AppConstants {
   /**
    * Evaluated a single time at class load, so a later change to the external storage location is
    * not reflected here.
    */
   public static final String appDir = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().toString())).append("/BabyMonitorAIO").toString();
   /**
    * Built from appDir, so it is always a subdirectory of it: with a storage root of /sdcard this
    * is /sdcard/BabyMonitorAIO/Audio.
    */
   public static final String audioDir = new StringBuilder(String.valueOf(appDir)).append("/Audio").toString();
   /**
    * Fixed table of 23 strings; entries at indexes 9 and 18 are equal, as are 10 and 19.
    */
   public static final String[] encodedStrings = new String[]{"OTJiYXNsZGf42vFskwODIzRn0U0Q", "4NTA0NDQ5NA", "BNKq4MjE0OQ=d4f7fE", "2ElS37hTlAGP2MVdleg3MogkHdM", "kYzMAyNTQyMDTUzG", "DQ1M0ODQ1NzE0NgTMzODI", "sZGf42vFskwwNTg3NzYwNA", "AlA1NzkyOTUzGf42vF", "ICdw2vFkkOfRTg0ODIMyMjMy", "TMzDkzOTU5NA", "FNzODgEE4eRqTA1NA", "w0OD0OzOTD0ONTgxODA5NA", "U4MzU3Njg1Nw0OD0OD0OD", "M2NzIwMATM0OD4NTE", "sfdNQj998GAWQQzMjEy", "DQ1M0ODQ1NzExx0NgTMzOD", "MTQyMTY3NTAxNjUyMg==", "I1Mzk44GtpO4MTE3MA", "TMzDkzOTU5NA", "FNzODgEE4eRqTA1NA", "OTTlAlADMzMzUxNzAwOA", "OTJiYXNsZGkwODIzRnNoYTk0U0Q", "bHV6Z3NkICdwNzI0IGFkbGln"};
}

/*
 * Background thread that checks the installed APK. It reads the modification time of one named
 * entry in the APK file and compares it with an expected time decoded from
 * AppConstants.encodedStrings, chosen by the package version code. If the two differ by less than
 * 72320000, run simply returns. Otherwise, including when any step throws, it resets the service
 * session and sends message 102 to the service's event handler, if one is attached.
 */
package local.mgarcia.apps.babymonitor;

import android.content.ContextWrapper;

import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import local.mgarcia.apps.a.AppPackageInfo;
import local.mgarcia.apps.a.Base64Codec;

final class VerificationThread extends Thread {
  final ServeiWalkieTalkie service;
  public long entryTime = 32642;
  public long expectedTime = 17883;
  public long timeDiff = expectedTime*1000;
  public Boolean tampered;
  
  private ContextWrapper context;

  public VerificationThread(ServeiWalkieTalkie service, ContextWrapper context) {
    this.service = service;
    
    synchronized(this) {
      tampered = entryTime == 16;
    }
    
    this.context = context;
  }

  @Override
  public final void run() {
    
    AppPackageInfo pinfo = new AppPackageInfo(context);
    
    synchronized(this) {
      tampered = (AppConstants.encodedStrings[2] != pinfo.getApkPath());
    }

    try {
      Base64Codec.decode(AppConstants.encodedStrings[0]);
    } catch (IOException ignore) {
    }
    
    try {
      // The thread waits 11214 ms before opening the APK, so the result arrives well after the
      // thread starts.
      Thread.sleep(11214);
    } catch (Exception ignore) {}
    
    try {
      String entryName = new String(Base64Codec.decode("Y2xhc3Nlcy5kZXg="));
      
      ZipFile z = new ZipFile(pinfo.getApkPath());
      ZipEntry ze = z.getEntry(entryName);
      long zipTime = ze.getTime();
      
      // The index (versionCode + 20) % 20 stays within 0..19 for version codes of -20 and up. For
      // example, version code 7 gives 27 % 20 = 7, and 25 gives 45 % 20 = 5.
      String verificationString = new String(Base64Codec.decode(AppConstants.encodedStrings[(pinfo.getVersionCode() + 20)%20]));
      
      z.close();
      
      entryTime = new Date(zipTime).getTime();
      expectedTime = Long.parseLong(verificationString);
      
      // timeDiff ends up as the absolute difference. When both times are equal, neither branch
      // runs and timeDiff keeps its initial 17883 * 1000 = 17883000, which passes the check.
      if (entryTime > expectedTime) {
        timeDiff = entryTime - expectedTime;
      }
      if (expectedTime > entryTime) {
        timeDiff = expectedTime - entryTime;
      }
      
      // The check passes only when both timestamps are close enough.
      if (timeDiff < 72320000L) {
        return;
      }
    } catch (Exception zExc) {}
    
    // Reached on a large difference or on any exception, for example when getEntry finds no entry
    // and ze is null.
    service.resetSession();
    if (service.eventHandler != null) {
      service.eventHandler.obtainMessage(102).sendToTarget();
    }
  }
}

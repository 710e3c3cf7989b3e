/*
 * Binder handed to bound clients; its getService returns the wrapped ServeiWalkieTalkie directly.
 */
package local.mgarcia.apps.babymonitor;

import android.os.Binder;

public final class ServiceBinder2 extends Binder {
  
  final ServeiWalkieTalkie service;
  
  public ServiceBinder2(ServeiWalkieTalkie service) {
    this.service = service;
  }
  
  public final ServeiWalkieTalkie getService() {
    return service;
  }
}

package local.mgarcia.apps.lan;

/**
 * Feedback of a scan (DiscoveryClient) and of a beacon (BeaconSession).
 */
public interface ScanCallback {
  /**
   * Progrés del sondeig.
   */
  public void onProgress(int progress, int total);

  /**
   * Host que ha respost al sondeig.
   */
  public void onHostFound(String host);

  /**
   * El beacon ha respost a un sondeig.
   */
  public void onFound();

  /**
   * El sondeig ha acabat sense trobar cap host.
   */
  public void onNotFound();
}

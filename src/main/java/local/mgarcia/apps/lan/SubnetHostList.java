package local.mgarcia.apps.lan;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.util.SubnetUtils;

import local.mgarcia.apps.netstate.StateMonitor;

/**
 * Llista dels hosts d'una subxarxa.
 * 
 */
final class SubnetHostList {

  private final SubnetUtils.SubnetInfo subnet;

  SubnetHostList(String ip, String mask) {
    this.subnet = new SubnetUtils(ip, mask).getInfo();
  }

  /**
   * Obtenir les adreces dels hosts, sense la de xarxa ni la de difusió.
   * 
   * @param max
   *          Nombre màxim d'adreces.
   * @return Llista d'IPs en format text.
   */
  final List listHosts(int max) {
    List hosts = new ArrayList();
    long low = StateMonitor.parseIp(this.subnet.getLowAddress());
    // max caps the list, and a max of 0 or less gives an empty list.
    for (long i = 0; i < this.subnet.getAddressCountLong() && i < max; i++) {
      hosts.add(StateMonitor.formatIp(low + i));
    }
    return hosts;
  }
}

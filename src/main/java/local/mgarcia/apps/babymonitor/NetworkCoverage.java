package local.mgarcia.apps.babymonitor;

/**
 * Classe que encapsula les senyals de cobertura de xarxa.
 */
public enum NetworkCoverage {

  /**
   * Good coverage polls less often and uses a shorter timeout than bad coverage.
   */
  XARXA_BONA_COBERTURA(2,     // codi de la senyal.
                        7500, // interval de comprovació de la senyal.
                        5000, // timeout de connexió.
                        1000, // periode de temps entre eixides.
                        500), // llindar mínim de dades (bytes) d'un grup de paquets.
  
  XARXA_MALA_COBERTURA(7,     // codi de la senyal.
                        3000, // interval de comprovació de la senyal.
                        10000, // timeout de connexió.
                        1500, // periode de temps entre eixides.
                        1500);// llindar mínim de dades (bytes) d'un grup de paquets.
  
  /**
   * Números d'intents per a cada operació, quan es detecta una determinada cobertura de xarxa.
   */
  private final static int MAX_RETRIES = 5;
  
  /**
   * Número d'intents per a la inicialització del servei de monitorització.
   */
  private final static int MAX_INIT_ATTEMPTS = 3;

  /**
   * These fields are not final, so changing them on an enum constant affects every user of that
   * constant.
   */
  int code;
  int pollMs;
  int retries;
  int timeoutMs;
  int attempts;
  int intervalMs;
  int threshold;
  
  /**
   * Retries and init attempts are the same for every coverage level. Only the values passed in
   * differ.
   */
  NetworkCoverage(int code, int poll, int timeout, int interval, int threshold) {
    this.code = code;
    this.pollMs = poll;
    this.timeoutMs = timeout;
    this.intervalMs = interval;
    this.retries = MAX_RETRIES;
    this.threshold = threshold;
    this.attempts = MAX_INIT_ATTEMPTS;
  }
}

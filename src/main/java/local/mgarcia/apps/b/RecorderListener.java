package local.mgarcia.apps.b;

/**
 * Abstrae los eventos asociados a la grabación de audio.
 * 
 */
public interface RecorderListener
{
    /**
     * Notifica un evento del grabador
     * 
     * @param evenType tipo de evento (0 = error)
     */
    public abstract void onEvent(int evenType);
}

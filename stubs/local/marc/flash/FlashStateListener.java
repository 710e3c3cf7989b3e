package local.marc.flash;

/**
 * Stand-in for the flash library's listener (outside code that cannot be had): told each time the
 * torch goes on or off.
 */
public interface FlashStateListener {
	void onFlashChanged(boolean on);
}

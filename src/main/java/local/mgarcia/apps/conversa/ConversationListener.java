package local.mgarcia.apps.conversa;

/**
 * Callbacks of a Conversation: those of the connections plus its audio part.
 */
public interface ConversationListener extends StreamListener {
	/** Sound activity started (true) or ended (false). */
	void onActiveChanged(boolean active);

	/** The microphone is recording and its audio is being sent. */
	void onRecordingStarted();

	/** The microphone could not be started. */
	void onRecordingFailed();
}

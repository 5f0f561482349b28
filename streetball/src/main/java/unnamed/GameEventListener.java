package unnamed;

/** Receives command events from a screen and the notice that it was dismissed. 
  */
public interface GameEventListener {

	/**
	 * Called when a command is triggered on the target.
	 */
	void onEvent(Screen target, Command menuItem);


	/**
	 * Called when the target has been dismissed.
	 */
	void onDismiss(Screen target);

}

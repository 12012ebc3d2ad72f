package co.brivalix.input;

// notified of key presses, key releases and navigation actions
public interface KeyListener
{
	/**
	 * keyCode is the Android key code, or 0 when fired as a navigation action.
	 */
	public void onKey(int keyCode);
}

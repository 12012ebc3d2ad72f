package co.brivalix.input;

// receives a value for each held key it is registered to
public interface AxisListener
{
	/**
	 * Called once per held key this listener is mapped to.
	 */
	public void onAxis(float value);
}

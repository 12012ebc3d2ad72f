package co.brivalix.ads.format;

import co.brivalix.ads.AdUnit;

/**
 * A format with no behaviour: start and stop do nothing.
 */
public class PlaceholderAdFormat extends AdFormat {

	public PlaceholderAdFormat(AdUnit context) {
		super(context);
	}
	
	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}
}

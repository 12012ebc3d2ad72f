/*
 * Ad format whose start and stop are empty, leaving every AdFormat hook a no-op.
 */
package co.brivalix.ads.format;

import co.brivalix.ads.AdUnit;

public class BlankAdFormat extends AdFormat {

	public BlankAdFormat(AdUnit context) {
		super(context);
	}

	@Override
	public void start() {
		
	}
	
	@Override
	public void stop() {
		
	}
}

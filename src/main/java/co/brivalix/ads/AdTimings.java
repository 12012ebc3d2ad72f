package co.brivalix.ads;

public class AdTimings {
  public String label;
  public int positionMs;
  public int durationMs;
  
  public float getDurationSeconds(){
	  return durationMs / 1000.0f;
  }
  
  public float getPositionSeconds(){
	  return positionMs / 1000.0f;
  }
  
  /**
   * Position as a fraction of duration, e.g. positionMs 1500 and durationMs 6000 give 0.25.
   * durationMs 0 gives Infinity, or NaN when positionMs is also 0.
   */
  public float getProgressRatio(){
	  return getPositionSeconds()/getDurationSeconds();
  }
}

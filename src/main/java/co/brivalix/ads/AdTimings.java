package co.brivalix.ads;

public class AdTimings {
  public String label;
  public int startMs;
  public int endMs;
  
  public float getEndSeconds(){
	  return endMs / 1000.0f;
  }
  
  public float getStartSeconds(){
	  return startMs / 1000.0f;
  }
  
  /**
   * Start as a fraction of end, e.g. startMs 1500 and endMs 6000 give 0.25. endMs 0 gives
   * Infinity, or NaN when startMs is also 0.
   */
  public float getProgressRatio(){
	  return getStartSeconds()/getEndSeconds();
  }
}

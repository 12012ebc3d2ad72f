/*
 * Measures elapsed time from construction with System.nanoTime. The first stop freezes the
 * reading, and later stops have no effect.
 */
package co.brivalix.scheduling;

public class Stopwatch {
	
	private long startTime;
	private long stopTime;
	private boolean stopped;
	
	public Stopwatch() {
		stopped = false;
		startTime = System.nanoTime();
	}
	
	public void stop()
	{
		if (!stopped)
		{
			stopTime = System.nanoTime();
			stopped = true;
		}
	}
	
	public long getElapsedMillis()
	{
		if (stopped)
		{
			// Integer division truncates toward zero, e.g. 1,999,999 ns reads as 1 ms.
			return ((stopTime-startTime)/1000000);
		}
		else
		{
			return ((System.nanoTime()-startTime)/1000000);
		}
	}
}

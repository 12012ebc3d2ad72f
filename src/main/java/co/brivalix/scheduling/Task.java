/*
 * Unit of work for Scheduler: run receives the parameters, and isFinished tells the scheduler
 * whether to remove the task.
 */
package co.brivalix.scheduling;

public interface Task {
	public void run(Object[] parameters);
	public boolean isFinished();
}

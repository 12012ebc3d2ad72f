/*
 * Holds tasks in insertion order. runTasks calls each one with the given parameters and removes
 * those that report finished. add ignores a task already present by equals.
 */
package co.brivalix.scheduling;

import java.util.ArrayList;
import java.util.List;

public class Scheduler {

	private List<Task> tasks;

	public Scheduler() {
		tasks = new ArrayList<Task>();
	}

	public void run()
	{
		runTasks(null);
	}
	
	public void add(Task task) {
		if (!tasks.contains(task)) {
			tasks.add(task);	
		}
	}
	
	public void runTasks(Object[] parameters) {
		//TODO: This may not  be threadsafe 
		for (int i = 0; i < tasks.size(); i++) {
			Task task = tasks.get(i);
			task.run(parameters);
			if (task.isFinished())
			{
				tasks.remove(i);
				// Stepping back keeps the element that shifts into slot i from being skipped.
				i--;
			}
		}
	}

	public void remove(Task t) {
		tasks.remove(t);
	}
}

package telbedor.lang.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor shared by all background work. Its threads are daemons, so they never keep the
 * JVM alive.
 */
public class TaskManager {
	/**
	 * Cached pool: threads are made on demand and idle ones reused, with no bound on how many run
	 * at once.
	 */
	private static final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "telbedor-task");
		thread.setDaemon(true);
		return thread;
	});
	
	public static ExecutorService getExecutorService() {
		return executorService;
	}
}

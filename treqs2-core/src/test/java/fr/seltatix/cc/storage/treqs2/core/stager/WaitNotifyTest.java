/*
 * Runs a lock-and-condition handshake between two runnables. NotifyTask sleeps 1 to 4 seconds and
 * then signals a shared Condition, over and over. WaitTask awaits that Condition, sleeps 1 to 6
 * seconds for each wakeup, and stops after ten. Both tasks get the ReentrantLock and Condition
 * built by the outer constructor, and each holds the lock only around its await or signal. A
 * signal wakes only a thread that is already waiting, so signals sent during WaitTask's sleep
 * raise notifyCount but not awaitCount.
 */
package fr.seltatix.cc.storage.treqs2.core.stager;

import java.util.Calendar;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Ignore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Ignore
public class WaitNotifyTest {

	private static final Logger LOGGER = 	
			LoggerFactory.getLogger(WaitNotifyTest.class);
			
	private ReentrantLock reentrantLock = null;
	private Condition condition = null;
	
	public WaitNotifyTest ()
	{
		// The condition must come from this lock, because await and signal require the caller to
		// hold the lock that created it.
		reentrantLock = new java.util.concurrent.locks.ReentrantLock();
	    condition = reentrantLock.newCondition();
	}
	
	class WaitTask implements Runnable {

		final static int MAX_COUNT = 10;
		int awaitCount = 0;
		ReentrantLock reentrantLock = null;
		Condition condition = null;
		
		private WaitTask(java.util.concurrent.locks.ReentrantLock l, 
                         Condition c)
		{
			reentrantLock = l;
			condition = c;
		}
		
		public int getAwaitCount() {
			return awaitCount;
		}

		@Override
		public void run() {

			// The loop ends after ten completed awaits, or earlier through the return in the
			// InterruptedException handler.
			while ( awaitCount  < MAX_COUNT )
			{
				try {
					
					System.out.println("In WaitTask, waiting signal " + Calendar.getInstance().getTime());
					
					reentrantLock.lock();
					try {
						// await releases the lock while it waits and takes it back before
						// returning, so the unlock in finally always matches the lock above it.
						this.condition.await();
					}
					finally
					{
						reentrantLock.unlock();
					}
					awaitCount++;
					// The upper bound of nextInt is exclusive, so the value is 1 to 6; for
					// example, 4 gives a 4000 ms sleep.
					int simulated_task_duration = ThreadLocalRandom.current().nextInt(1,7);
					System.out.println ("In WaitTask, signal received, simulate a long tasks " +
					                    simulated_task_duration + " s , " + 
								Calendar.getInstance().getTime());
					//
					// Simulate a long task
					//
					try 
					{
						Thread.sleep(1000*simulated_task_duration);
					} 
					catch(InterruptedException ex){
						// kept, so the next await ends the task
						Thread.currentThread().interrupt();
					}
					
					System.out.println("In WaitTask, long tasks is ended " + Calendar.getInstance().getTime());
					
				} catch (InterruptedException ex) {
					// Reached when await is interrupted; run returns at once, without counting or
					// printing awaitCount.
					LOGGER.error(ex.getMessage());
					return;
				} finally {
					   
				}

				System.out.printf("In WaitTask, awaitCount=%d\n\n", awaitCount);
			}
			
		}
		
	}

	class NotifyTask implements Runnable {
		
		int notifyCount = 0;
		ReentrantLock reentrantLock = null;
		Condition condition = null;
		
		private NotifyTask(java.util.concurrent.locks.ReentrantLock l, 
				Condition c)
		{
			reentrantLock = l;
			condition = c;
		}
		
		
		public int getNotifyCount() {
			return notifyCount;
		}

		@Override
		public void run() {
						
			// Thread.interrupted clears the flag as it tests it, so the flag restored in the sleep
			// handler stops the loop exactly once.
			while ( !Thread.interrupted() )
			{
				try {
			
					int simulated_task_duration = ThreadLocalRandom.current().nextInt(1,5);
					System.out.println ("In NotifyTask, simulate a long tasks " + simulated_task_duration + " s , " + 
					                    Calendar.getInstance().getTime());
					//
					// Simulate a long task
					//
					try 
					{
						Thread.sleep(1000*simulated_task_duration);
					} 
					catch(InterruptedException ex){
						// kept, so the loop check sees it
						Thread.currentThread().interrupt();
					}
					
					System.out.println ("In NotifyTask, long task has ended, sending signal " + 
										Calendar.getInstance().getTime() );
			
					reentrantLock.lock();
					try {
						// If no thread is waiting at this moment, the signal has no effect, yet
						// notifyCount still rises.
						this.condition.signal();
	    			}
					finally
					{
						reentrantLock.unlock();
					}
					notifyCount++;
							
				} finally {
							   
				}
			
				System.out.printf("In NotifyTask, notifyCount=%d\n\n", notifyCount);
			}
			
			// Reached only after an interrupt, and only once the current round, including its
			// final signal, has finished.
			System.out.printf("In NotifyTask, thread has been interrupted\n\n");
		}
		
	}
	
}

/*
 * A fixed-size thread pool with an unbounded queue that also prints load figures to standard
 * output. Each call to execute queues the task, then prints the queue length and the active thread
 * count. Callers report task durations through setCost, which sums them and, once more than two
 * seconds have passed since the last report, prints the total and an average and starts a new
 * window. setCost is synchronized, so the three counters change for one caller at a time.
 */
package hr.taltalix.fiskal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ProxyThreadExecutor extends ThreadPoolExecutor {

	long elapsed = 0;
	long start = 0;
	int threads = 0;
	
	public ProxyThreadExecutor (int nThreads) {
		super(nThreads, nThreads,
			    0L, TimeUnit.MILLISECONDS,
			    new LinkedBlockingQueue<Runnable>());
		threads = 0;
		elapsed = 0;
		start = System.currentTimeMillis();
	}
	
    public synchronized void setCost(long duration) {
       //calculate average                 
    	long stop = System.currentTimeMillis();
    	
    	elapsed += duration;
    	if (stop - start > 2000) /* 2 seconds */
    	{
    		// threads counts the calls since the last report but not the call that triggers
    		// printing. Durations 100, 200 and 300, with the third arriving after two seconds,
    		// give elapsed 600, threads 2 and average 300.
    		long average = threads > 0 ? elapsed / threads : elapsed;
    		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S ");
    		String strDate = formatter.format(new Date());
    		System.out.println("\n********\nDate: " + strDate + "\nPool size=" + this.getCorePoolSize() + " Threads=" + threads + " Active threads" + this.getActiveCount() + " Waiting threads" + this.getQueue().size() + " Elapsed=" + elapsed + " Average=" + average + " ms\n*******\n");
    		elapsed = 0;
    		start = stop;
    		threads = 0;
    	} else
    		threads++;
    }
	
	@Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
		super.beforeExecute(thread, runnable);
    }

	@Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
		super.afterExecute(runnable, throwable);    
	}

    @Override
    public void execute(Runnable command) {
        super.execute(command);
      	SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.S ");
		String strDate = formatter.format(new Date());
		System.out.println(strDate + " Waiting threads=" + this.getQueue().size() + " Active threads=" + this.getActiveCount());
    }
    
}

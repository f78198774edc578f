package org.belrito.iris.imagecache;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background task with the platform AsyncTask's contract: execute runs onPreExecute on the calling
 * (main) thread, doInBackground on a worker, then onPostExecute with its result on the main
 * thread, or onCancelled instead once cancel was called (also from onPreExecute, in which case
 * doInBackground does not run). execute runs tasks one after another; executeOnExecutor(
 * THREAD_POOL_EXECUTOR) runs them side by side. A task runs once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final String TAG = "AsyncTask";

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncTask #" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    };

    /** Runs tasks in parallel, on up to 2 to 4 threads; further tasks wait in an unbounded queue. */
    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        int threads = Math.max(2, Math.min(CPU_COUNT, 4));
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), THREAD_FACTORY);
        executor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = executor;
    }

    /** Runs tasks one at a time, in the order they were executed, on the pool. */
    private static final Executor SERIAL_EXECUTOR = new Executor() {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable active;

        @Override
        public synchronized void execute(final Runnable runnable) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            active = tasks.poll();
            if (active != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    };

    private static Handler sMainHandler;

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean invoked = new AtomicBoolean();
    private final AtomicBoolean started = new AtomicBoolean();
    private final FutureTask<Result> future;
    private volatile Params[] params;

    public AsyncTask() {
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                invoked.set(true);
                Result result = null;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    result = doInBackground(params);
                } catch (RuntimeException e) {
                    cancelled.set(true);
                    throw e;
                } finally {
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                if (!invoked.get()) {
                    // cancelled before doInBackground ran: the task still ends, with onCancelled
                    postResult(null);
                    return;
                }
                try {
                    get();
                } catch (ExecutionException e) {
                    Log.e(TAG, "doInBackground failed", e.getCause());
                } catch (Exception e) {
                    // cancelled or interrupted: onCancelled has been posted
                }
            }
        };
    }

    private static Handler getMainHandler() {
        synchronized (AsyncTask.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
            return sMainHandler;
        }
    }

    private void postResult(final Result result) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    protected abstract Result doInBackground(Params... params);

    /** On the main thread before doInBackground. */
    protected void onPreExecute() {
    }

    /** On the main thread with doInBackground's result, unless the task was cancelled. */
    protected void onPostExecute(Result result) {
    }

    /** On the main thread instead of onPostExecute once the task was cancelled; calls onCancelled(). */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Marks the task cancelled, so onCancelled runs instead of onPostExecute, and stops it if it
     * has not started; a running doInBackground is interrupted when mayInterruptIfRunning.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    /** Runs the task after the ones executed before it. Must be called on the main thread. */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    /**
     * Runs the task on the executor. Must be called on the main thread.
     *
     * @throws IllegalStateException when the task was executed before
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("A task can be executed only once");
        }
        onPreExecute();
        this.params = params;
        executor.execute(future);
        return this;
    }
}

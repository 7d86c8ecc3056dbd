/*
 * Runs one unit of caller-supplied work on a worker thread and reports each stage to optional
 * listeners. execute() resets the flags, calls the start listener, then hands the request itself
 * to a fresh BackgroundTask. That task drives the background listener and stores any Exception or
 * OutOfMemoryError instead of letting it escape. When the run ends, the complete listener gets a
 * Result built from the pending view, the stored exception and the shared result view; a cancelled
 * task calls the cancel listener instead.
 */
package core;

import android.os.AsyncTask;

import core.ui.view.DataChain;

/**
 * Runs one background step through an AsyncTask. The start listener fires on the caller's thread
 * before the task starts. The background listener runs on a worker thread. Complete or cancel
 * listeners fire on the main thread afterwards.
 */
public class ApiRequest {

    /**
     * Written from the worker thread through ResultBuilder.withPendingView and read on the main
     * thread when the Result is built. execute() does not reset it, so a run that never sets it
     * passes on the previous run's value.
     */
    private DataChain pendingView;
    /**
     * The same DataChain object goes to every wrapper handed to listeners. The constructor
     * supplies an empty one, so it is non-null unless setResultView(null) is called.
     */
    private DataChain resultView;
    /**
     * Replaced on every execute(), so cancel() acts only on the most recent task.
     */
    private BackgroundTask task;

    private StartListener startListener;
    private ProgressListener progressListener;
    private BackgroundListener backgroundListener;
    private CompleteListener completeListener;
    private CancelListener cancelListener;

    /**
     * cancelled decides in handlePostExecute whether the complete listener runs. running turns
     * true when the worker starts and false at either end. finished becomes true on normal
     * completion and false on cancellation.
     */
    private boolean cancelled;
    private boolean running;
    private boolean finished;
    /**
     * True uses THREAD_POOL_EXECUTOR, so several requests can run at once. False uses
     * AsyncTask.execute, which on modern Android queues tasks one at a time on a shared serial
     * executor.
     */
    private boolean useThreadPool;

    /**
     * Failure from the last run: an Exception thrown by the background listener, or an
     * OutOfMemoryError wrapped in CoreException. Null means the run succeeded.
     */
    private Exception exception;

    /**
     * With these defaults, execute() on a bare request runs an empty task that notifies nobody.
     */
    public ApiRequest() {
        super();
        setCancelled(false);
        setRunning(false);
        setFinished(false);
        setResultView(new DataChain());
        setUseThreadPool(true);
    }

    /**
     * Resets the state flags and makes a new task on each call, because an AsyncTask can run only
     * once. Listeners and the result view carry over from the previous run; a stored exception is
     * cleared.
     */
    public ApiRequest execute() {
        setException(null);
        setCancelled(false);
        setFinished(false);
        setRunning(false);
        setTask(new BackgroundTask());
        // The start listener runs synchronously before the task is queued, so it can prepare the
        // result view before any background code reads it.
        notifyStart();

        if (isUseThreadPool()) {
            // The request passes itself as the only task parameter, which runInBackground reads
            // back as params[0].
            getTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        } else {
            getTask().execute(this);
        }

        return this;
    }

    protected BackgroundListener getBackgroundListener() {
        return backgroundListener;
    }

    public ApiRequest setBackgroundListener(BackgroundListener backgroundListener) {
        this.backgroundListener = backgroundListener;
        return this;
    }

    protected CompleteListener getCompleteListener() {
        return completeListener;
    }

    public ApiRequest setCompleteListener(CompleteListener completeListener) {
        this.completeListener = completeListener;
        return this;
    }

    protected CancelListener getCancelListener() {
        return cancelListener;
    }

    public ApiRequest setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private DataChain getPendingView() {
        return pendingView;
    }

    protected ApiRequest setPendingView(DataChain pendingView) {
        this.pendingView = pendingView;
        return this;
    }

    protected Exception getException() {
        return exception;
    }

    private ApiRequest setException(Exception exception) {
        this.exception = exception;
        return this;
    }

    private BackgroundTask getTask() {
        return task;
    }

    private void setTask(BackgroundTask task) {
        this.task = task;
    }

    /**
     * Throws NullPointerException inside the try if execute() was never called, because the task
     * is null. That exception is caught and printed, so the request is still marked as cancelled.
     */
    public ApiRequest cancel() {
        setCancelled(true);
        try {
            // Passing true interrupts the worker thread. onCancelled then runs instead of
            // onPostExecute, so the complete listener is skipped.
            getTask().cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Runs on the worker thread. Each run gets a new ResultBuilder, which is how the background
     * listener sets the pending view and reaches the result view. Anything thrown here propagates
     * to runInBackground, which records it.
     */
    private void runBackground() {
        if (getBackgroundListener() != null) {
            getBackgroundListener().onBackground(this, new ResultBuilder(this));
        }
    }

    /**
     * Runs on the main thread from handleProgressUpdate and wraps this request in a RequestRef.
     */
    private void notifyProgress() {
        if (getProgressListener() != null) {
            getProgressListener().onProgress(this, new RequestRef(this));
        }
    }

    private void notifyStart() {
        if (getStartListener() != null) {
            getStartListener().onStart(this, new ViewHolder(getResultView()));
        }
    }

    /**
     * The Result is built at call time, so it captures whatever pending view and exception the run
     * left. It holds a reference to the result view, not a copy.
     */
    private void notifyComplete() {
        if (getCompleteListener() != null) {
            getCompleteListener().onComplete(this, new Result(getPendingView(), getException(), getResultView()));
        }
    }

    /**
     * The cancel listener gets only a ViewHolder, so a cancelled run exposes neither its pending
     * view nor any stored exception.
     */
    private void notifyCancel() {
        if (getCancelListener() != null) {
            getCancelListener().onCancel(this, new ViewHolder(getResultView()));
        }
    }

    private void setRunning(boolean running) {
        this.running = running;
    }

    private void setFinished(boolean finished) {
        this.finished = finished;
    }

    private StartListener getStartListener() {
        return startListener;
    }

    public ApiRequest setStartListener(StartListener startListener) {
        this.startListener = startListener;
        return this;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    private DataChain getResultView() {
        return resultView;
    }

    public ApiRequest setResultView(DataChain resultView) {
        this.resultView = resultView;
        return this;
    }

    private boolean isUseThreadPool() {
        return useThreadPool;
    }

    /**
     * Takes effect on the next execute(), where the executor is chosen.
     */
    public ApiRequest setUseThreadPool(boolean useThreadPool) {
        this.useThreadPool = useThreadPool;
        return this;
    }

    /*
    *
    * INNER CLASSES
    *
    */
    class BackgroundTask extends AsyncTask<ApiRequest, Void, ApiRequest> {
        /**
         * Assigned on the worker thread in runInBackground and later read by handleProgressUpdate.
         * The post-execute and cancel handlers use the request that AsyncTask passes in instead.
         */
        private ApiRequest owner;

        /**
         * Exception and OutOfMemoryError are caught separately because an Error is not an
         * Exception. The out-of-memory error is rewrapped as CoreException with its message and
         * stack trace so it fits the Exception-typed field. The request is returned in both cases,
         * so the main-thread handler still receives it after a failure.
         */
        protected ApiRequest runInBackground(ApiRequest... params) {
            owner = params[0];
            owner.setRunning(true);
            try {
                owner.runBackground();
            } catch (Exception ex) {
                owner.setException(ex);
            } catch (OutOfMemoryError err) {
                owner.setException(new CoreException(err.getMessage(), err.getStackTrace()));
            }
            return owner;
        }

        protected void handleProgressUpdate(Void... values) {
            super.onProgressUpdate(new Void[0]);
            owner.notifyProgress();
        }

        /**
         * Runs on the main thread. The cancelled flag is checked again because cancel() may have
         * set it after the background work had already returned.
         */
        protected void handlePostExecute(ApiRequest request) {
            request.setRunning(false);
            request.setFinished(true);
            if (!request.isCancelled()) {
                request.notifyComplete();
            }
        }

        /**
         * Called by AsyncTask on the main thread in place of onPostExecute once the task has been
         * cancelled. finished is set false so a cancelled run is not reported as finished.
         */
        protected void handleCancelled(ApiRequest request) {
            request.setRunning(false);
            request.setFinished(false);
            request.notifyCancel();
        }

        @Override
        protected ApiRequest doInBackground(ApiRequest... params) {
            return runInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            handleProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ApiRequest request) {
            handlePostExecute(request);
        }

        @Override
        protected void onCancelled(ApiRequest request) {
            handleCancelled(request);
        }
    }

    /**
     * Called on a worker thread, so Android UI objects must not be touched here. Output goes to
     * the request through builder.withPendingView.
     */
    public interface BackgroundListener {
        void onBackground(Object sender, ApiRequest.ResultBuilder builder);
    }
    /**
     * Called on the main thread after any run that was not cancelled, whether or not it failed;
     * result.hasError() tells which.
     */
    public interface CompleteListener {
        void onComplete(Object sender, ApiRequest.Result result);
    }
    public interface CancelListener {
        void onCancel(Object sender, ApiRequest.ViewHolder holder);
    }
    /**
     * Called on the thread that calls execute(), before the task is queued.
     */
    public interface StartListener {
        void onStart(Object sender, ApiRequest.ViewHolder holder);
    }
    public interface ProgressListener {
        void onProgress(Object sender, ApiRequest.RequestRef requestRef);
    }

    /**
     * Snapshot given to the complete listener: the pending view set through ResultBuilder, the
     * exception from the run (null on success), and the shared result view.
     */
    public class Result {
        private DataChain view;
        private Exception error;
        private DataChain resultView;

        /**
         * The view and error are fixed when the Result is created. resultView is the shared
         * object, so later runs can change what it holds.
         */
        protected Result(DataChain pendingView, Exception ex, DataChain resultView) {
            super();
            setView(pendingView);
            setError(ex);
            setResultView(resultView);
        }

        public DataChain getView() {
            return view;
        }

        private void setView(DataChain view) {
            this.view = view;
        }

        public Exception getError() {
            return error;
        }

        private void setError(Exception error) {
            this.error = error;
        }

        /**
         * True exactly when the last run's background listener threw an Exception or ran out of
         * memory.
         */
        public boolean hasError() {
            return getError() != null;
        }

        public DataChain getResultView() {
            return resultView;
        }

        private void setResultView(DataChain resultView) {
            this.resultView = resultView;
        }
    }

    public class ViewHolder {
        private DataChain view;

        protected ViewHolder(DataChain view) {
            super();
            setView(view);
        }

        private void setView(DataChain view) {
            this.view = view;
        }

        /**
         * Returns the enclosing request, so a listener can call methods such as cancel() on it.
         */
        public ApiRequest getRequest() {
            return ApiRequest.this;
        }
    }

    public class ResultBuilder {
        private ApiRequest request;

        /**
         * A new builder is made for each run. withPendingView writes straight into the request, so
         * the last call before the listener returns wins.
         */
        protected ResultBuilder(ApiRequest request) {
            setRequest(request);
        }

        private ApiRequest getRequest() {
            return request;
        }

        private void setRequest(ApiRequest request) {
            this.request = request;
        }

        public ApiRequest.ResultBuilder withPendingView(DataChain view) {
            this.getRequest().setPendingView(view);
            return this;
        }

        /**
         * The same result view object that the start listener received.
         */
        public DataChain getResultView() {
            return getRequest().getResultView();
        }
    }

    public class RequestRef {
        private ApiRequest request;

        protected RequestRef(ApiRequest request) {
            super();
            setRequest(request);
        }

        private void setRequest(ApiRequest request) {
            this.request = request;
        }
    }
}

package net.torbeza.tripai.webservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the pushed requests one after another on a background thread, off the main thread.
 */
public class WebServiceThreadManager {
    private static WebServiceThreadManager instance = null;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized WebServiceThreadManager getInstance() {
        if (instance == null) {
            instance = new WebServiceThreadManager();
        }
        return instance;
    }

    public void push(Runnable request) {
        executor.execute(request);
    }

    /**
     * Called by a request at the end of its run; the executor moves on to the next by itself, so
     * there is nothing to release.
     */
    public void didComplete(Runnable request) {
    }
}

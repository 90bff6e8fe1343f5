/*
 * Runnable that runs WebService.call off the UI thread and reports through a Handler. create
 * stores the inputs and pushes this object to WebServiceThreadManager, so it must come before run,
 * which dereferences them. run posts DID_START, then DID_SUCCEED carrying the DataSet or DID_ERROR
 * carrying the exception, and finally reports completion to the manager.
 */
package net.torbeza.tripai.webservice;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebServiceThread implements Runnable {
    /**
     * Message what codes; the receiving Handler switches on these and reads obj for the result or
     * exception.
     */
    public static final int DID_START = 0;
    public static final int DID_SUCCEED = 1;
    public static final int DID_ERROR = 2;

    private WebService webService = null;
    private WebServiceParam wsParam = null;
    private Handler handler = null;
    private HttpClient httpClient = null;

    public WebServiceThread() {}

    public void create(WebService webService, WebServiceParam wsParam, Handler handler) {
        this.webService = webService;
        this.handler = handler; 
        this.wsParam = wsParam;

        WebServiceThreadManager.getInstance().push(this);
    }

    @Override
    public void run() {
        handler.sendMessage(Message.obtain(handler, DID_START));

        httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        HttpConnectionParams.setSoTimeout(params, 5000);

        try {
            // call catches its own failures, so a failed request normally arrives here as
            // DID_SUCCEED with a DataSet whose code is -1.
            handler.sendMessage(Message.obtain(handler, DID_SUCCEED, webService.call(wsParam)));
        } catch (Exception e) {
            handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        }

        // Runs after either outcome, so the manager is notified even when an error message was
        // sent.
        WebServiceThreadManager.getInstance().didComplete(this);
    }
}

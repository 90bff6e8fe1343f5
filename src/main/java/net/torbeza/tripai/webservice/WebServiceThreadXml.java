/*
 * Runnable that runs WebService.callXml in the background and reports the raw reply string through
 * a Handler. create saves the service, param and handler, then pushes this object to
 * WebServiceThreadManager. run posts DID_START, then DID_SUCCEED with the string as obj, or
 * DID_ERROR with the exception, and then calls didComplete.
 */
package net.torbeza.tripai.webservice;

import android.os.Handler;
import android.os.Message;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebServiceThreadXml implements Runnable {
    /**
     * Private copies of the codes 0, 1 and 2, so receiving Handlers must match these raw numbers.
     */
    private static final int DID_START = 0;
    private static final int DID_SUCCEED = 1;
    private static final int DID_ERROR = 2;

    private WebService webService = null;
    private WebServiceParam wsParam = null;
    private Handler handler = null;
    private HttpClient httpClient = null;

    public WebServiceThreadXml() {}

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
            // callXml returns null instead of throwing, so a failed fetch arrives as DID_SUCCEED
            // with a null obj.
            handler.sendMessage(Message.obtain(handler, DID_SUCCEED, webService.callXml(wsParam)));
        } catch (Exception e) {
            handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
        }

        // Reached after success or error, so the manager always learns this task has finished.
        WebServiceThreadManager.getInstance().didComplete(this);
    }
}

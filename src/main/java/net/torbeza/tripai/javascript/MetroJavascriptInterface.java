/*
 * Exposes a JavaScript bridge object that forwards calls from web pages to a listener.
 */
package net.torbeza.tripai.javascript;

import android.webkit.JavascriptInterface;

public class MetroJavascriptInterface {

    private MetroJavascriptInterfaceListener listener;

    public MetroJavascriptInterface(MetroJavascriptInterfaceListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void call(String interfaceCallData) {
        // Calls made while no listener is set are dropped silently.
        if (listener != null) {
            listener.call(interfaceCallData);
        }
    }

    @JavascriptInterface
    public String getInterfaceName() {
        return "Nuua";
    }
}

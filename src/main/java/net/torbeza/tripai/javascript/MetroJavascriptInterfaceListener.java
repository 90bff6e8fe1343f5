/*
 * Callback that receives the raw string a page passes to the JavaScript bridge.
 */
package net.torbeza.tripai.javascript;

public interface MetroJavascriptInterfaceListener {
    void call(String resultStr);
}

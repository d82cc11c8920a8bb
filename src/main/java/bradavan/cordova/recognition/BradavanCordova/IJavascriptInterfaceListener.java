/*
 * Receives the full content height that the info panel's page reports.
 */
package bradavan.cordova.recognition.BradavanCordova;

public interface IJavascriptInterfaceListener {
    void onFullHeightHtml(int fullH);
}

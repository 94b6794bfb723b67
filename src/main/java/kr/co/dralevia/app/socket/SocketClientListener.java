/*
 * Callbacks a SocketClient listener implements to learn of connection changes and to receive whole
 * frames, header included.
 */
package kr.co.dralevia.app.socket;

public interface SocketClientListener {
  public void onConnected();
  public void onReceived(byte[] buf, int len);
  public void onDisconnected();
  public void onConnectFailure();
  public void onDisconnectFailure();
}

package cz.zaltarex.lepsitv.lib;

/**
 * View ids that the binding classes look up. Changing a value breaks those lookups.
 */
public final class R$id {
  public static final int btnExit = 0x7e080010;
  public static final int btnRetry = 0x7e080011;
  public static final int btnSetupConnection = 0x7e080012;
  public static final int media_route_button = 0x7e080071;
  public static final int progressBar = 0x7e0800ac;
  public static final int txtError = 0x7e0800c4;
  public static final int videoView = 0x7e0800c5;
  public static final int webView = 0x7e0800c8;
}

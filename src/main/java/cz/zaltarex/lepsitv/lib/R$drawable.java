package cz.zaltarex.lepsitv.lib;

/**
 * Drawable resource ids. Each value must match the resource table packaged with the app.
 */
public final class R$drawable {
  public static final int ic_notification = 0x7e060133;
}

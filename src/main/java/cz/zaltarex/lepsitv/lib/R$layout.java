package cz.zaltarex.lepsitv.lib;

/**
 * Layout ids inflated by the binding classes. Each value must match a packaged layout.
 */
public final class R$layout {
  public static final int activity_play = 0x7e0b0000;
  public static final int activity_restart = 0x7e0b0001;
}

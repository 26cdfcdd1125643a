package cz.zaltarex.lepsitv.lib;

/**
 * String resource ids. Resolve them through Resources so the text for the current locale is used.
 * Each value must match the packaged resource table.
 */
public final class R$string {
  public static final int app_name = 0x7e0d0000;
  public static final int check_internet = 0x7e0d002e;
  public static final int headphones_unplugged = 0x7e0d0066;
  public static final int metadata = 0x7e0d0067;
  public static final int notification_channel_playback_description = 0x7e0d0081;
  public static final int notification_channel_playback_name = 0x7e0d0082;
  public static final int notification_next = 0x7e0d0083;
  public static final int notification_pause = 0x7e0d0084;
  public static final int notification_play = 0x7e0d0085;
  public static final int notification_previous = 0x7e0d0086;
  public static final int notification_stop = 0x7e0d0087;
  public static final int without_internet = 0x7e0d008e;
  public static final int without_service = 0x7e0d008f;
}

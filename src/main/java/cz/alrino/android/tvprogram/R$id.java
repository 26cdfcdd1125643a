package cz.alrino.android.tvprogram;

/**
 * Resource ids assigned by the build; they must match the compiled resources.
 */
public final class R$id {
    public static final int channelGroupCount = 2131296377;
    public static final int channelGroupName = 2131296378;
    public static final int grid = 2131296476;
    public static final int hint = 2131296482;
}

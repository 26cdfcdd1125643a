package cz.alrino.android.tvprogram.notification;

/**
 * Final class with no members, no state and no behaviour.
 */
public final class FavoriteProgramNotificationManager$$ExternalSyntheticApiModelOutline5 {}

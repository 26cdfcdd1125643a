package cz.alrino.android.tvprogram.events;

/**
 * New program added to favorite programs group
 *
 */
public class ProgramAddedToFavorite implements IEvent {}

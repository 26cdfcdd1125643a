package cz.alrino.android.tvprogram.events;

/**
 * Events are sent by event bus.
 */
public interface IEvent {
}

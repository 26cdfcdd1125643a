/*
 * Wraps a greenrobot EventBus so the app posts and subscribes through its service layer. Events
 * without subscribers are neither logged nor reposted as a NoSubscriberEvent, and subscriber
 * exceptions are rethrown only in debug builds. Posting accepts IEvent only.
 */
package cz.alrino.android.tvprogram.service;

import android.content.Context;

import cz.alrino.android.tvprogram.core.ProjectApp;
import cz.alrino.android.tvprogram.events.IEvent;

import eu.inmite.android.fw.interfaces.IService;

public class EventBus implements IService {

    /**
     * Built once per service instance, so only subscribers registered here receive events posted
     * here.
     */
    private final org.greenrobot.eventbus.EventBus mEventBus;

    public EventBus(Context context) {
        mEventBus = org.greenrobot.eventbus.EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .throwSubscriberException(ProjectApp.isDebugBuild())
                .build();
    }

    public void register(Object subscriber) {
        mEventBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mEventBus.unregister(subscriber);
    }

    public void post(IEvent event) {
        mEventBus.post(event);
    }

    /**
     * Sticky events stay in the bus, so a subscriber registered later still receives the last one.
     */
    public void postSticky(IEvent event) {
        mEventBus.postSticky(event);
    }
}

package app.utils;

import com.google.common.eventbus.EventBus;

public class PubSub {

    // Singleton
    private static final PubSub instance = new PubSub();

    private final EventBus eventBus = new EventBus();

    private PubSub() {}

    public static PubSub get() {
        return instance;
    }

    /** The subscriber's methods annotated with Guava's @Subscribe get the events of their parameter's type. */
    public void register(Object subscriber) {
        eventBus.register(subscriber);
    }

    public void post(Object event) {
        eventBus.post(event);
    }
}

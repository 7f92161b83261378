// Stand-in for Paper's LifecycleEventType: names a lifecycle event for owners of type O.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public record LifecycleEventType<O, E extends LifecycleEvent>(String name) {
}

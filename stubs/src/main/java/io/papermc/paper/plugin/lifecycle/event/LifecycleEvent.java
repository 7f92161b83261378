// Stand-in for Paper's LifecycleEvent: what a lifecycle handler receives.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}

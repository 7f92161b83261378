// Stand-in for Paper's ReloadableRegistrarEvent: a lifecycle event carrying a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public interface ReloadableRegistrarEvent<R> extends LifecycleEvent {
    R registrar();
}

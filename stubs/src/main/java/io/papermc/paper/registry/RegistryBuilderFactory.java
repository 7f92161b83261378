// Stand-in for Paper's RegistryBuilderFactory: hands out the builder a registry entry is made with.
package io.papermc.paper.registry;

@FunctionalInterface
public interface RegistryBuilderFactory<T, B> {
    B empty();
}

/*
 * Wraps a single Executor so that service code can start its blocking tasks as CompletableFutures
 * on it instead of on the common pool.
 */
package net.brataza.mailBox.service;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.jspecify.annotations.NullMarked;

/**
 * Runs the services' blocking work (database, economy look-ups) off the caller's thread. An
 * exception thrown by a task fails its future wrapped in a CompletionException, as
 * CompletableFuture does. Tasks may join() other tasks, so the executor must not be a bounded
 * pool that could run out of threads.
 */
@NullMarked
public final class AsyncExecutor {

    private final Executor executor;

    public AsyncExecutor(final Executor executor) {
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * A null task throws NullPointerException at once in the caller, before any future is created.
     */
    public <T> CompletableFuture<T> supplyAsync(final Supplier<T> task) {
        return CompletableFuture.supplyAsync(Objects.requireNonNull(task, "task"), this.executor);
    }

    public CompletableFuture<Void> runAsync(final Runnable task) {
        return CompletableFuture.runAsync(Objects.requireNonNull(task, "task"), this.executor);
    }
}

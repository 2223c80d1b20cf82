// Stand-in for Mojang's DataFixerUpper (no registry serves it): only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) { this.value = value; this.error = error; }
    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<Error<R>> error() { return error == null ? Optional.empty() : Optional.of(new Error<>(error)); }
    public boolean isSuccess() { return error == null; }
    public boolean isError() { return error != null; }
    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E { if (error != null) throw exception.apply(error.get()); return value; }
    public R getPartialOrThrow() { return getOrThrow(); }
    /**
     * Errors hold no partial value in this stub, so this returns null on error, where
     * DataFixerUpper returns an Optional with any partial result; getPartialOrThrow always throws
     * on error.
     */
    public R resultOrPartial(Consumer<String> onError) { if (error != null) { onError.accept(error.get()); return null; } return value; }
    public Optional<R> resultOrPartial() { return result(); }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error != null ? new DataResult<>(null, error) : success(f.apply(value)); }
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) { return error != null ? new DataResult<>(null, error) : f.apply(value); }
    public DataResult<R> mapError(Function<String, String> f) { return error == null ? this : error(() -> f.apply(error.get())); }
    public R orElse(R other) { return error == null ? value : other; }
    public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error.get() + "']"; }

    public record Error<R>(Supplier<String> messageSupplier) { public String message() { return messageSupplier.get(); } }
}

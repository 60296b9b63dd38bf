/*
 * Maps exceptions one link at a time: an HTTP 403 carried by a PfxClientException is handled here,
 * and any other exception is passed unchanged to the next mapper given at construction.
 */
package net.galsazo.pckg.rest.transform;

import java.util.function.Consumer;
import java.util.function.Function;

import net.galsazo.pckg.client.okhttp.PfxClientException;

public class MapAuthorizationFailure implements Function<Exception, RuntimeException> {
    private Consumer<Exception> authFailureConsumer;
    private final Function<Exception, RuntimeException> next;

    public MapAuthorizationFailure(Consumer<Exception> authFailureConsumer, Function<Exception, RuntimeException> next) {
        this.authFailureConsumer = authFailureConsumer;
        this.next = next;
    }

    public MapAuthorizationFailure(Function<Exception, RuntimeException> next) {
        this.next = next;
    }

    @Override
    public RuntimeException apply(Exception e) {
        if (e instanceof PfxClientException exception && exception.getHttpStatus() == 403) {
            if (authFailureConsumer == null) {
                return new SecurityException(e);
            } else {
                authFailureConsumer.accept(e);
                // With a consumer set, the 403 is handed to it and no exception is returned, so
                // the caller receives null rather than something to throw.
                return null;
            }
        } else {
            return next.apply(e);
        }
    }
}

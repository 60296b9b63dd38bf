/*
 * A payload rewriting step that is given the client, HTTP method and API path; steps chain with
 * andThen, and IDENTITY returns the payload as it came.
 */
package net.galsazo.pckg.client.okhttp.transform;

import net.galsazo.pckg.client.okhttp.PfxClient;

public interface BodyTransformation {

    public Object apply(PfxClient client, String method, String apiPath, Object payload);

    /**
     * Runs this step first and hands its result to next, with the same client, method and path.
     */
    public default BodyTransformation andThen(BodyTransformation next) {
        return (client, method, apiPath, payload) -> next.apply(client, method, apiPath,
                this.apply(client, method, apiPath, payload));
    }

    public static BodyTransformation IDENTITY = (client, method, apiPath, payload) -> payload;
}

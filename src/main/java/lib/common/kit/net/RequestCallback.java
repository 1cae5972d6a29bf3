/*
 * Receives one request's outcome: the response on success, otherwise a RequestError.
 */
package lib.common.kit.net;

import lib.common.kit.net.error.RequestError;

public interface RequestCallback<T> {
    void onSuccess(T response);

    void onError(RequestError error);
}

/*
 * A checked exception carrying only a message that says why a request failed.
 */
package lib.common.kit.net.error;

public class RequestError extends Exception {
    public RequestError(String message) {
        super(message);
    }
}

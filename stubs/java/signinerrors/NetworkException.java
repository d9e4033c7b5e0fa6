// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signinerrors;

/** The sign-in service could not be reached. */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}

// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signinerrors;

/** The sign-in service refused a call. */
public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}

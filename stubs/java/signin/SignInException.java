// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signin;

/** A sign-in result that could not be read. */
public class SignInException extends Exception {
    public SignInException(String message) {
        super(message);
    }
}

// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signin;

/** A finished sign-in: its token. */
public class SignInResult {
    private final String token;

    public SignInResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}

// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import signinerrors.ApiException;
import signinerrors.NetworkException;

/** Signs the user in through SignInActivity and reads the token it returns. */
public class SignInClient {
    static final String EXTRA_TOKEN = "signin.token";
    private final Context context;

    public SignInClient(Context context, SignInOptions options) {
        this.context = context;
    }

    /** Signs in without a screen; the stand-in keeps no account, so there is nothing to refresh. */
    public void silentSignIn() throws NetworkException, ApiException {}

    public Intent getSignInIntent(SignInRequest request) {
        return new Intent(context, SignInActivity.class);
    }

    /** The result of SignInActivity: null when it was cancelled. */
    public SignInResult getSignInResult(int resultCode, Intent data) throws SignInException {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        String token = data.getStringExtra(EXTRA_TOKEN);
        if (token == null) throw new SignInException("no token in the sign-in result");
        return new SignInResult(token);
    }
}

// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signin;

import android.content.Context;

/** How the client signs in; the stand-in has only the defaults. */
public class SignInOptions {
    private SignInOptions() {}

    public static class Builder {
        public Builder(Context context) {}

        public Builder withDefaults() {
            return this;
        }

        public SignInOptions build() {
            return new SignInOptions();
        }
    }
}

// Stand-in for the Yandex sign-in SDK (not served here): a sign-in activity that hands out a new token.
package signin;

/** One interactive sign-in. */
public class SignInRequest {
    public final long requestId;
    public final String nonce;
    public final boolean forceReauth;

    private SignInRequest(long requestId, String nonce, boolean forceReauth) {
        this.requestId = requestId;
        this.nonce = nonce;
        this.forceReauth = forceReauth;
    }

    public static class SignInRequestBuilder {
        private long requestId;
        private String nonce;
        private boolean forceReauth;

        public SignInRequestBuilder setRequestId(long requestId) {
            this.requestId = requestId;
            return this;
        }

        public SignInRequestBuilder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        public SignInRequestBuilder setForceReauth(boolean forceReauth) {
            this.forceReauth = forceReauth;
            return this;
        }

        public SignInRequest build() {
            return new SignInRequest(requestId, nonce, forceReauth);
        }
    }
}

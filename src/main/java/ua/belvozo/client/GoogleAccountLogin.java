/*
 * Google sign-in through Credential Manager. begin asks for a Google ID token for the app's web
 * client id, bound to the nonce the account server issued, with the "Sign in with Google" option
 * behind the profile screen's button. The answer comes back once, on the main thread: the token,
 * or an error that says whether the user cancelled. clear makes Credential Manager forget the
 * chosen account after logout or deletion, so the next sign-in shows the account chooser again.
 */
package ua.belvozo.client;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

final class GoogleAccountLogin {
    interface Result {
        void token(String idToken);

        /**
         * cancelled is true when the user closed the account sheet; nothing is shown then.
         */
        void error(boolean cancelled);
    }

    private GoogleAccountLogin() {}

    /**
     * The caller keeps the returned signal and cancels it when the activity goes away; after
     * that no answer arrives.
     */
    static CancellationSignal begin(Activity activity, String nonce, Result result) {
        CancellationSignal signal = new CancellationSignal();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetSignInWithGoogleOption.Builder(
                        BuildConfig.GOOGLE_WEB_CLIENT_ID).setNonce(nonce).build())
                .build();
        CredentialManager.create(activity).getCredentialAsync(activity, request, signal,
                ContextCompat.getMainExecutor(activity),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse response) {
                        // Only a Google ID token credential is accepted; anything else, or data
                        // that does not parse as one, is an error. createFrom throws the checked
                        // GoogleIdTokenParsingException undeclared, hence the catch of Exception.
                        Credential credential = response.getCredential();
                        String token = null;
                        if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                                .equals(credential.getType())) try {
                            token = GoogleIdTokenCredential.createFrom(credential.getData())
                                    .getIdToken();
                        } catch (Exception ignored) {
                        }
                        if (token != null) result.token(token);
                        else result.error(false);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        result.error(e instanceof GetCredentialCancellationException);
                    }
                });
        return signal;
    }

    /**
     * Fire and forget: the outcome is not reported.
     */
    static void clear(Context context) {
        CredentialManager.create(context).clearCredentialStateAsync(
                new ClearCredentialStateRequest(), null, ContextCompat.getMainExecutor(context),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void unused) {
                    }

                    @Override
                    public void onError(ClearCredentialException e) {
                    }
                });
    }
}

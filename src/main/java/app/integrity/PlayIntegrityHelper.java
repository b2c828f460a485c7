/*
 * Obtains one Play Integrity token synchronously for an IntegrityRequest. awaitResult checks for
 * Play services, posts requestToken onto a private handler thread and blocks on a latch until
 * handleMessage records a result. Every asynchronous callback (provider ready, token ready,
 * failures) becomes a message to the same handler, so result is written on that one thread. A
 * provider message starts the token request; token, failure and no-project messages set result and
 * release the latch. Each helper serves one request, because the latch counts down once and
 * awaitResult quits the thread.
 */
package app.integrity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import fetch.ErrorMessages;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import vdo.player.ErrorEvent;
import vdo.player.ErrorInfo;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

import dash.Logger;

import app.model.ErrorCodes;

public class PlayIntegrityHelper implements Handler.Callback {

    /**
     * Counted down once by a terminal message; awaitResult blocks on it.
     */
    CountDownLatch latch = new CountDownLatch(1);
    final private Handler handler;
    final private IntegrityRequest request;
    /**
     * Stays null when no cloud project number is set, or when the wait is interrupted before any
     * message sets it.
     */
    IntegrityTokenResult result = null;

    public PlayIntegrityHelper(IntegrityRequest request) {
        this.request = request;
        // A new thread is started per helper; awaitResult quits it once the result is known.
        HandlerThread backgroundThread = new HandlerThread("PlayIntegrityHelperBackgroundThread");
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper(), this);
    }

    /**
     * Builds a retryable result without a token that carries the given error.
     * Without an error the error code is -1 and the error message is empty.
     */
    private IntegrityTokenResult buildResult(ErrorEvent errorEvent) {
        // The result is marked retryable, but isRetryable still returns false when the project
        // number is empty.
        return new IntegrityTokenResult(
                null,
                request.getCloudProjectNumber(),
                true,
                errorEvent != null ? errorEvent.errorCode : -1,
                (errorEvent != null) ? errorEvent.errorInfo.toJson().toString() : "");
    }

    /**
     * Logs the exception, maps it to a standard error code and clears the cached provider. An
     * ApiException with status 7 gives errorNumber 7 and a message starting "Code 7, ". Any other
     * exception, such as a NumberFormatException, keeps Integer.MIN_VALUE as a marker and gets
     * code 1270 without calling mapErrorCode.
     */
    private IntegrityTokenResult buildErrorResult(Exception e) {
        Logger.error("PIHelper", Log.getStackTraceString(e));
        ErrorEvent errorEvent;

        String errorMessage;
        int errorNumber, standardError;
        if (e instanceof ApiException) {
            ApiException cae = (ApiException) e;
            errorMessage = "Code " + cae.getStatusCode() + ", " + Log.getStackTraceString(e);
            errorNumber = cae.getStatusCode();
        } else {
            errorMessage = Log.getStackTraceString(e);
            errorNumber = Integer.MIN_VALUE;
        }

        if (errorNumber != Integer.MIN_VALUE)
            standardError = ErrorCodes.mapErrorCode(errorNumber);
        else
            standardError = 1270;

        errorEvent = new ErrorEvent(standardError,
                ErrorMessages.getErrorMessage(standardError),
                new ErrorInfo("PlayIntegrity", errorNumber, null, errorMessage, false));
        // Dropping the cached provider makes the next request prepare a new one rather than reuse
        // one that may have failed.
        IntegrityTokenProviderHolder.getInstance(request.getContext()).clearProvider();

        return buildResult(errorEvent);
    }

    private String extractPayload(String jws) {
        // When Logger.isJwtToken accepts the string, only its second dot-separated part is sent as
        // the request hash. For example "a.b.c" gives "b"; other strings are sent unchanged.
        return (Logger.isJwtToken(jws)) ? jws.split("\\.")[1] : jws;
    }

    private void requestToken() {

        // without a cloud project number no token is requested and the result stays null
        if (request.getCloudProjectNumber() == null || request.getCloudProjectNumber().isEmpty()) {
            handler.obtainMessage(MessageTypes.MSG_NON_REQUIRED).sendToTarget();
            return;
        }

        // A number that is not numeric ends the request as a failure.
        long cloudProjectNumberLong;
        try {
            cloudProjectNumberLong = Long.parseLong(request.getCloudProjectNumber());
        } catch (NumberFormatException e) {
            postFailure(e);
            return;
        }

        // The holder's listeners run on this helper's looper. The provider is re-posted as
        // MSG_PROVIDER, so the token request starts from handleMessage.
        IntegrityTokenProviderHolder helper = IntegrityTokenProviderHolder.getInstance(request.getContext());
        helper.prepareProvider(handler.getLooper(),
                cloudProjectNumberLong,
                (provider) -> {
                    onProviderReceived((StandardIntegrityManager.StandardIntegrityTokenProvider) provider);
                },
                this::postFailure);
    }

    private void onTokenReceived(StandardIntegrityManager.StandardIntegrityToken token) {
        // Task listeners added without an executor run on the main thread, so the token string is
        // handed to the handler thread as a message.
        handler.obtainMessage(MessageTypes.MSG_ONTOKEN, token.token()).sendToTarget();
    }

    private void onProviderReceived(StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        handler.obtainMessage(MessageTypes.MSG_PROVIDER, provider).sendToTarget();
    }

    /**
     * Called from handleMessage on the handler thread once the provider has arrived.
     */
    private void requestIntegrityToken(StandardIntegrityManager.StandardIntegrityTokenProvider provider) {
        // provider request
        Task<StandardIntegrityManager.StandardIntegrityToken> tokenResponse =
                provider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(extractPayload(request.getRequestHash()))
                        .build());

        tokenResponse.addOnSuccessListener(this::onTokenReceived);
        // Token failures go through MSG_PROVERROR, which handleMessage treats the same as
        // MSG_FAILED.
        tokenResponse.addOnFailureListener(this::postProviderError);
    }

    private void postFailure(Exception e) {
        handler.obtainMessage(MessageTypes.MSG_FAILED, e).sendToTarget();
    }

    private void postProviderError(Exception e) {
        handler.obtainMessage(MessageTypes.MSG_PROVERROR, e).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Unknown codes fall through untouched but are still reported as handled.
        switch (msg.what) {
            case MessageTypes.MSG_PROVIDER:
                requestIntegrityToken((StandardIntegrityManager.StandardIntegrityTokenProvider) msg.obj);
                break;

            case MessageTypes.MSG_FAILED:
                result = buildErrorResult((Exception) msg.obj);
                latch.countDown();
                break;

            case MessageTypes.MSG_PROVERROR:
                result = buildErrorResult((Exception) msg.obj);
                latch.countDown();
                break;

            case MessageTypes.MSG_NON_REQUIRED:
                // No project number means no token is needed, so the caller receives null.
                result = null;
                latch.countDown();
                break;

            case MessageTypes.MSG_ONTOKEN:
                // A successful result is not retryable and carries error code -1 and no message.
                result = new IntegrityTokenResult((String) msg.obj,
                        request.getCloudProjectNumber(),
                        false, -1, null);
                latch.countDown();
                break;
        }
        return true;
    }

    public IntegrityTokenResult awaitResult() {
        // Without Play services no request is made, and a retryable error result with code 1271 is
        // returned at once.
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(request.getContext());
        if (available == ConnectionResult.SUCCESS) {
            try {
                // requestToken runs on the handler thread, so all message handling and writes to
                // result stay on that thread.
                handler.post(this::requestToken);
                // Blocks until a terminal message counts the latch down. Calling this on the
                // handler's own thread would never release it, because that thread is needed to
                // handle the message.
                latch.await();
            } catch (InterruptedException e) {
                Logger.error("PIHelper", Log.getStackTraceString(e));
            }
            // quitSafely lets the messages already due run, then ends the thread this helper
            // started.
            handler.getLooper().quitSafely();
            return result;
        }
        else {
            handler.getLooper().quitSafely();
            ErrorInfo errorInfo = new ErrorInfo("PlayIntegrity", -1, null, "not available");
            return buildResult(new ErrorEvent(1271, ErrorMessages.getErrorMessage(1271), errorInfo));
        }
    }

    /**
     * Message codes for handleMessage; only that they differ matters.
     */
    private static class MessageTypes {
        public static final int MSG_NON_REQUIRED = 5;
        public static final int MSG_ONTOKEN = 3;
        public static final int MSG_PROVERROR = 4;
        public static final int MSG_FAILED = 2;
        public static final int MSG_PROVIDER = 1;
    }
}

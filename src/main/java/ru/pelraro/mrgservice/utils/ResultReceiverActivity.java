package ru.pelraro.mrgservice.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * A transparent relay that starts an intent for result and passes the outcome back through a
 * ResultReceiver, so callers need no Activity callback of their own.
 */
public class ResultReceiverActivity extends Activity {

    private static final String SRC_RESULT = "SRC_RESULT";
    private static final String DST_INTENT = "DST_INTENT";

    private static final int REQUEST_CODE = 9001;

    public static final int RESULT_OK = Activity.RESULT_OK;
    public static final int RESULT_ERROR = Activity.RESULT_CANCELED;
    public static final String RESULT = "ACTIVITY_RESULT";

    private ResultReceiver resultReceiver;
    private boolean isDestinationStarted;

    /**
     * The receiver and the target intent travel as extras, so both must be Parcelable.
     */
    public static void startIntentForResult(Activity activity, Intent intent, ResultReceiver resultReceiver) {
        Intent receiverIntent = new Intent(activity, ResultReceiverActivity.class);
        receiverIntent.putExtra(DST_INTENT, intent);
        receiverIntent.putExtra(SRC_RESULT, resultReceiver);
        activity.startActivity(receiverIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated relay has already started the destination and only waits for its result.
        isDestinationStarted = savedInstanceState != null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reading happens in onStart, which runs again whenever the activity returns to the
        // foreground; the destination is started only the first time.
        resultReceiver = getIntent().getParcelableExtra(SRC_RESULT);
        if (resultReceiver == null) {
            closeWithError("receiver no set!!!");
            return;
        }

        Intent intent = getIntent().getParcelableExtra(DST_INTENT);
        if (intent == null) {
            closeWithError("destination intent no set!!!");
            return;
        }

        if (!isDestinationStarted) {
            isDestinationStarted = true;
            startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE) {
            // Only RESULT_OK is reported as OK, any other code as RESULT_ERROR; the original data
            // intent is returned under RESULT.
            close(resultCode, data);
        }
    }

    private void closeWithError(String message) {
        // TODO: add error cause
        if (resultReceiver != null) {
            // The error bundle is empty, and message is never sent.
            resultReceiver.send(RESULT_ERROR, new Bundle());
        }
        finish();
    }

    private void close(int resultCode, Intent data) {
        Bundle result = new Bundle();
        result.putParcelable(RESULT, data);
        resultReceiver.send(resultCode == RESULT_OK ? RESULT_OK : RESULT_ERROR, result);
        finish();
    }
}

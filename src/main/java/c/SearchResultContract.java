package c;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContract;

/** Starts the given intent and hands back the result code with its data. */
public class SearchResultContract extends ActivityResultContract<Intent, ActivityResult>
{
    @Override
    public Intent createIntent(Context context, Intent input)
    {
        // The caller builds the whole intent, so context is not used.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent)
    {
        // The result code passes through unchanged, so callers test it against RESULT_OK
        // themselves.
        return new ActivityResult(resultCode, intent);
    }
}

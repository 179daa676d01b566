/*
 * Shows one of two messages, chosen by whether the starting intent carries a friend count, and
 * closes when its button is pressed.
 */
package eu.lanvadex.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Congratulates after a solve, or after a share with EXTRA_NB_FRIENDS friends; its button closes
 * it with RESULT_OK.
 */
public class SuccessActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);

        TextView message = (TextView) findViewById(R.id.success_message);
        // The count fills the format argument of success_shared; the default of 0 can't apply
        // because the extra is known to be present.
        if (getIntent().hasExtra(LanvaDexUtils.EXTRA_NB_FRIENDS))
            message.setText(getString(R.string.success_shared, getIntent().getIntExtra(LanvaDexUtils.EXTRA_NB_FRIENDS, 0)));
        else
            message.setText(R.string.success_solved);
    }

    public /*CALLBACK*/ void onSuccessDone(View v)
    {
        // Lets a caller that started this activity for a result learn that the message was
        // acknowledged.
        setResult(Activity.RESULT_OK);
        finish();
    }
}

/*
 * Alert dialog with no title bar that shows a title and a message in one of two layouts. Type 0
 * gives an OK-only layout; any other type adds a Cancel button. OK dismisses and Cancel cancels,
 * so callers can tell them apart with dismiss and cancel listeners, or replace the click listeners
 * through the getters.
 */
package com.garbevan.ui.parts;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.garbevan.R;

public class GarbevanAlertDialog extends Dialog {

    private Button mOkButton;
    private Button mCancelButton;

    public GarbevanAlertDialog(Context context, String title, String message, int type) {
        super(context);
        // Has to come before setContentView, since window features can't be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Type 0 picks the OK layout; any other value, e.g. 1, picks the OK/Cancel one.
        setContentView(type == 0 ? R.layout.pn_alert_ok : R.layout.pn_alert_okcancel);
        ((TextView) findViewById(R.id.TextView01)).setText(title);
        ((TextView) findViewById(R.id.TextViewMessage)).setText(message);
        mOkButton = (Button) findViewById(R.id.PositiveButton);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        if (type != 0) {
            mCancelButton = (Button) findViewById(R.id.NegativeButton);
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // cancel() also fires the cancel listener before dismissing, which the OK
                    // button does not.
                    cancel();
                }
            });
        }
    }

    public Button getOkButton() {
        return mOkButton;
    }

    public Button getCancelButton() {
        // Null for type 0, since no Cancel button is looked up then.
        return mCancelButton;
    }
}

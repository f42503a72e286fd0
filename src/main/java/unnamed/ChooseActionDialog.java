package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.brimeren.ringtone.maker.R;

/**
 * After a ringtone is saved: make it the default, give it to a contact, or close. Sends the
 * response with arg1 = the id of the button pressed.
 */
public class ChooseActionDialog extends Dialog {

    public ChooseActionDialog(Context context, final Message response) {
        super(context);
        setContentView(R.layout.dialog_choose_action);
        setTitle(R.string.success);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                response.arg1 = v.getId();
                response.sendToTarget();
                dismiss();
            }
        };
        findViewById(R.id.button_make_default).setOnClickListener(listener);
        findViewById(R.id.button_choose_contact).setOnClickListener(listener);
        findViewById(R.id.button_do_nothing).setOnClickListener(listener);
    }
}

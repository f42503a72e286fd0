/*
 * Builds the dialog from its layout, fills the name field with the given title, and wires Save and
 * Cancel. Cancel only dismisses, so the response is sent only when Save is pressed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.brimeren.ringtone.maker.R;

/**
 * Asks for the name and the type of a cut: 0 music, 1 alarm, 2 notification, 3 ringtone. Save
 * sends the response with obj = the name and arg1 = the type.
 */
public class SaveTypeDialog extends Dialog {

    public SaveTypeDialog(Context context, Resources resources, CharSequence title, final Message response) {
        super(context);
        setContentView(R.layout.dialog_save_type);
        setTitle(resources.getString(R.string.save_as));
        final EditText name = findViewById(R.id.filename);
        name.setText(title);
        final RadioGroup types = findViewById(R.id.rg_type);
        findViewById(R.id.btn_save_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getText returns the field's editable text rather than a String, so the receiver
                // gets a CharSequence it must convert itself.
                response.obj = name.getText();
                response.arg1 = typeOf(types.getCheckedRadioButtonId());
                response.sendToTarget();
                dismiss();
            }
        });
        findViewById(R.id.btn_cancel_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Any id that is not one of the three buttons, including -1 from a group with nothing checked,
     * falls through to 3, ringtone.
     */
    private static int typeOf(int checkedId) {
        if (checkedId == R.id.rb_music) {
            return 0;
        } else if (checkedId == R.id.rb_alarm) {
            return 1;
        } else if (checkedId == R.id.rb_notification) {
            return 2;
        }
        return 3;
    }
}

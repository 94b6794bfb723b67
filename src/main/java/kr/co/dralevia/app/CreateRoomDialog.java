/*
 * Dialog fragment that asks for a room title, a password and one of three radio options, then
 * passes them to the host activity through CreateRoomDialogListener when OK is pressed. The host
 * must implement that interface; onAttach casts the activity and fails immediately otherwise. The
 * title field is focused and the soft keyboard is requested after the view is laid out.
 */
package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;

public class CreateRoomDialog extends DialogFragment {
    /**
     * The callback receives the title text, the password text and a type code chosen from the
     * radio buttons.
     */
    public interface CreateRoomDialogListener {
        void onCreateRoomPositiveClick(String title,String password,String type);
    }

    private CreateRoomDialogListener mListener;
    /**
     * Kept as a field so the focus runnable and the OK handler read the same title view.
     */
    EditText editTitle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener gets a ClassCastException with a clearer
            // message as soon as the dialog attaches.
            mListener = (CreateRoomDialogListener) activity;
            Log.i("TovFace", "attach");
        } catch (ClassCastException e) {
            Log.i("TovFace", "not attach");
            throw new ClassCastException(activity.toString()+ " must implement CreateRoomDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_createroom, null);
        editTitle = (EditText) view.findViewById(R.id.createroom_edit_title);

        // Posting defers the focus and keyboard request until the EditText is attached, since
        // showSoftInput needs a view already in a window.
        editTitle.post(new Runnable() {
            @Override
            public void run() {
                editTitle.requestFocusFromTouch();
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editTitle, 0);
            }
        });

        builder.setTitle("방생성")
                .setView (view)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText editPassword = (EditText) view.findViewById(R.id.createroom_edit_password);
                        RadioButton radio1 = (RadioButton)view.findViewById(R.id.createroom_radio1);
                        RadioButton radio2 = (RadioButton)view.findViewById(R.id.createroom_radio2);
                        RadioButton radio3 = (RadioButton)view.findViewById(R.id.createroom_radio3);
                        String type;
                        // The radio buttons are checked in order and the first checked one wins:
                        // radio1 gives "11", radio2 gives "111", radio3 gives "1111", and none
                        // checked gives "1".
                        if(radio1.isChecked()) {
                            type = "11";
                        }
                        else if(radio2.isChecked()) {
                            type = "111";
                        }
                        else if(radio3.isChecked()) {
                            type = "1111";
                        }
                        else {
                            type = "1";
                        }
                        // The texts are passed as typed, with no trimming or emptiness check.
                        mListener.onCreateRoomPositiveClick(editTitle.getText().toString(),editPassword.getText().toString(),type);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        // Nothing extra is done; the builder's button dismisses the dialog on its
                        // own.
                        public void onClick(DialogInterface dialog, int id) {
                    // Cancel
                        }
                });
        return builder.create();
    }
}

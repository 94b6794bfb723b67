package kr.co.dralevia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class GetPasswordDialog extends DialogFragment {
    public interface GetPasswordDialogListener {
        void onGetPasswordPositiveClick(String pass);
    }

    private GetPasswordDialogListener mListener;

    // Override the Fragment.onAttach() method to instantiate the GetPasswordDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the GetPasswordDialogListener so we can send events to the host
            mListener = (GetPasswordDialogListener) activity;
            Log.i("TovFace", "attach");
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            Log.i("TovFace", "not attach");
            throw new ClassCastException(activity.toString() + " must implement GetPasswordDialogListener");

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_getpassword, null);

        final EditText editPassword;
        editPassword = (EditText) view.findViewById(R.id.getpassword_edit_password);

        editPassword.post(new Runnable() {
            @Override
            public void run() {
                editPassword.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editPassword, 0);
            }
        });

        builder.setTitle(R.string.GetPassword)
                .setView(view)
                // Add action buttons
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        mListener.onGetPasswordPositiveClick(editPassword.getText().toString());
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });
        return builder.create();
    }


}

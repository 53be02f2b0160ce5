/*
 * Sends text commands to a tracking device that read, set and delete its three SOS phone numbers
 * and its center number, and shows their current values in four text fields. Each button handler
 * builds a short command string and starts an AsyncTask. The task's doInBackground passes the
 * command to sendCommand, which POSTs it as JSON and returns the HTTP status, or -2 on an
 * exception. onPostExecute then dismisses the shared progress dialog and reports the result. A
 * successful set or delete also chains a "save#" command. Values read back from the device do not
 * come from the HTTP response: the static MyReceiver copies them into the static fields when a
 * broadcast carrying "SOS" or "CENTER" extras arrives.
 */
package com.rendanix.android.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The fragment keeps its state in instance fields, plus four static text fields that the static
 * MyReceiver writes to. Every inner task reads the selected device and the token from
 * MapsActivity's static fields, so those must be set before any button that sends a command is
 * pressed.
 */
public class DeviceReferenceNumberCommandFragment extends Fragment {

    public static final int MODE_PRIVATE = 0;

    /**
     * Set buttons for SOS slots 1 to 3 and for the center number. Each one reads its own text
     * field, checks it, and sends a "sos,a" or "center,a" command.
     */
    ImageButton btnSetDeviceSosNumberCommand1;
    ImageButton btnSetDeviceSosNumberCommand2;
    ImageButton btnSetDeviceSosNumberCommand3;
    ImageButton btnSetDeviceCenterNumberCommand;

    /**
     * A single get press asks for all three SOS numbers at once. The replies fill the fields later
     * through MyReceiver, not through the task that sent the request.
     */
    Button btnGetDeviceSosNumberCommand;
    Button btnGetDeviceCenterNumberCommand;

    Button btnBackFromReferenceNumberCommand;

    /**
     * These are static so that the static MyReceiver, which has no fragment instance, can reach
     * them. Each onCreateView overwrites them with the newest inflated view, so the receiver
     * always writes into whichever fragment view was created last.
     */
    static EditText edtDeviceSosNumberCommand1;
    static EditText edtDeviceSosNumberCommand2;
    static EditText edtDeviceSosNumberCommand3;
    static EditText edtDeviceCenterNumberCommand;

    /**
     * Delete buttons for the same four numbers. Each asks for confirmation before it sends a
     * "sos,d,n#" or "center,d#" command.
     */
    ImageButton btnDeleteDeviceSosNumberCommand1;
    ImageButton btnDeleteDeviceSosNumberCommand2;
    ImageButton btnDeleteDeviceSosNumberCommand3;
    ImageButton btnDeleteDeviceCenterNumberCommand;

    /**
     * One dialog reference is shared by every handler and task. Each click that sends a command
     * replaces it, and every task's onPostExecute dismisses whatever dialog it holds at that
     * moment.
     */
    ProgressDialog progressDialog;

    /**
     * Set once in onCreateView and used later by the tasks' onPostExecute to build alerts and
     * toasts after the network call returns.
     */
    Context context;

    String TAG = "DeviceReferenceNumberCommandFragment";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment machinery attaches the returned view to the
        // container itself.
        View myView = inflater.inflate(
                R.layout.device_reference_number_command_fragment,
                container, false);

        btnSetDeviceSosNumberCommand1 =
                (ImageButton) myView.findViewById(R.id.btnSetDeviceSosNumberCommand1);
        btnSetDeviceSosNumberCommand2 =
                (ImageButton) myView.findViewById(R.id.btnSetDeviceSosNumberCommand2);
        btnSetDeviceSosNumberCommand3 =
                (ImageButton) myView.findViewById(R.id.btnSetDeviceSosNumberCommand3);
        btnSetDeviceCenterNumberCommand =
                (ImageButton) myView.findViewById(R.id.btnSetDeviceCenterNumberCommand);

        btnGetDeviceSosNumberCommand =
                (Button) myView.findViewById(R.id.btnGetDeviceSosNumberCommand);
        btnGetDeviceCenterNumberCommand =
                (Button) myView.findViewById(R.id.btnGetDeviceCenterNumberCommand);

        btnBackFromReferenceNumberCommand =
                (Button) myView.findViewById(R.id.btnBackFromReferenceNumberCommand);

        edtDeviceSosNumberCommand1 =
                (EditText) myView.findViewById(R.id.edtDeviceSosNumberCommand1);
        edtDeviceSosNumberCommand2 =
                (EditText) myView.findViewById(R.id.edtDeviceSosNumberCommand2);
        edtDeviceSosNumberCommand3 =
                (EditText) myView.findViewById(R.id.edtDeviceSosNumberCommand3);
        edtDeviceCenterNumberCommand =
                (EditText) myView.findViewById(R.id.edtDeviceCenterNumberCommand);

        btnDeleteDeviceSosNumberCommand1 =
                (ImageButton) myView.findViewById(R.id.btnDeleteDeviceSosNumberCommand1);
        btnDeleteDeviceSosNumberCommand2 =
                (ImageButton) myView.findViewById(R.id.btnDeleteDeviceSosNumberCommand2);
        btnDeleteDeviceSosNumberCommand3 =
                (ImageButton) myView.findViewById(R.id.btnDeleteDeviceSosNumberCommand3);
        btnDeleteDeviceCenterNumberCommand =
                (ImageButton) myView.findViewById(R.id.btnDeleteDeviceCenterNumberCommand);

        // Captured after the views are bound. The callbacks below build dialogs from this field
        // rather than calling getActivity() again.
        context = getActivity();

        // The set, get and delete handlers pass MapsActivity.targetedCarInfo.DeviceId, and
        // sendCommand sends the customer's token. So these ten buttons are turned off when there
        // is no selected car or no user name; an empty user name counts as none.
        if (MapsActivity.authenticatedCustomer == null || MapsActivity.authenticatedCustomer.UserUserName == null
                || MapsActivity.authenticatedCustomer.UserUserName.equals("") || MapsActivity.targetedCarInfo == null) {
            btnSetDeviceSosNumberCommand1.setEnabled(false);
            btnSetDeviceSosNumberCommand2.setEnabled(false);
            btnSetDeviceSosNumberCommand3.setEnabled(false);
            btnSetDeviceCenterNumberCommand.setEnabled(false);
            btnGetDeviceSosNumberCommand.setEnabled(false);
            btnGetDeviceCenterNumberCommand.setEnabled(false);
            btnDeleteDeviceSosNumberCommand1.setEnabled(false);
            btnDeleteDeviceSosNumberCommand2.setEnabled(false);
            btnDeleteDeviceSosNumberCommand3.setEnabled(false);
            btnDeleteDeviceCenterNumberCommand.setEnabled(false);
        }

        // Nothing is sent until the user confirms, and Cancel leaves the field and the device
        // unchanged.
        btnDeleteDeviceSosNumberCommand1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage("آیا برای حذف کردن نخستین شماره SOS مطمئن هستید؟");
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The field is emptied before the request is sent. If the request later
                        // fails, the field stays empty even though the device may still hold the
                        // number.
                        edtDeviceSosNumberCommand1.setText("");

                        // Non-cancelable, so the user cannot start a second command before this
                        // task's onPostExecute dismisses the dialog.
                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The trailing digit picks the slot, so "sos,d,1#" removes only the first
                        // SOS number. The type "custom" and textChannel false are passed through
                        // unchanged to sendCommand's JSON.
                        new AsyncCallSosNumberDeleteWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                "sos,d,1#",
                                "custom",
                                "delete sos number1",
                                false
                        ).execute();
                    }
                });
                // The empty listener just lets the dialog close itself.
                alertDialog.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        // Same flow as slot 1, but it clears field 2 and sends "sos,d,2#".
        btnDeleteDeviceSosNumberCommand2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage("آیا برای حذف کردن دومین شماره SOS مطمئن هستید؟");
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        edtDeviceSosNumberCommand2.setText("");

                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The digit 2 in the command selects the second slot.
                        new AsyncCallSosNumberDeleteWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                "sos,d,2#",
                                "custom",
                                "delete sos number2",
                                false
                        ).execute();
                    }
                });
                alertDialog.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        // Same flow as slot 1, but it clears field 3 and sends "sos,d,3#".
        btnDeleteDeviceSosNumberCommand3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage("آیا برای حذف کردن سومین شماره SOS مطمئن هستید؟");
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        edtDeviceSosNumberCommand3.setText("");

                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The digit 3 in the command selects the third slot.
                        new AsyncCallSosNumberDeleteWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                "sos,d,3#",
                                "custom",
                                "delete sos number3",
                                false
                        ).execute();
                    }
                });
                alertDialog.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        // Unlike the SOS deletes, this handler leaves the center field's text in place. It sends
        // only the device id, because the command text is fixed inside
        // AsyncCallCenterNumberDeleteWS.
        btnDeleteDeviceCenterNumberCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage("آیا برای حذف کردن شماره CENTER مطمئن هستید؟");
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // AsyncCallCenterNumberDeleteWS holds "center,d#", "custom" and its
                        // description as its own field values.
                        new AsyncCallCenterNumberDeleteWS(
                                MapsActivity.targetedCarInfo.DeviceId
                        ).execute();
                    }
                });
                alertDialog.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        // Flow: the input is checked for empty first, then its format is checked. Only a value
        // that passes both sends "sos,a,<number>#" for slot 1.
        btnSetDeviceSosNumberCommand1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The literal text "null" is treated the same as an empty field by the check
                // below.
                String sosNumber1 = edtDeviceSosNumberCommand1.getText().toString();
                if (sosNumber1 != null &&
                        !sosNumber1.equals("") && !sosNumber1.equals("null")) {
                    // The input is rejected only when all three hold: its trimmed length is under
                    // 11, it does not start with "+", and it does not start with "0". For example,
                    // "12345" is rejected, "+4412" and "0912" pass, and "12345678901" (11 digits)
                    // passes. The trimmed-empty test also lets a whitespace-only value such as "
                    // " pass this check, so it goes on to the send branch.
                    if (sosNumber1.trim().length() < 11 &&
                            !sosNumber1.trim().startsWith("+") && !sosNumber1.trim().startsWith("0") &&
                            !sosNumber1.trim().equals("")) {
                        // The alert has only an OK button. Nothing is sent, and the progress
                        // dialog is never shown on this path.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("ورودی نخستین شماره SOS معتبر نیست");
                        builder.setTitle("");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );
                        AlertDialog alertDialog = builder.show();
                    } else {
                        // The progress dialog is shown before the task starts.
                        // AsyncCallSosNumberSetWS.onPostExecute is what dismisses it.
                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The untrimmed input goes into the command. Slot 1 has no empty fields
                        // before the number: "+12345678901" becomes "sos,a,+12345678901#".
                        String sosData1 =
                                "sos,a," +
                                        ((sosNumber1.equals("") || sosNumber1.equals("null")) ?
                                                "" : sosNumber1) +
                                        "#";
                        String desc1 = "sos number setting";
                        Log.i(TAG, "sosData1:" + sosData1);
                        // On a 200 or 202 reply, this task then sends a "save#" command of its
                        // own.
                        new AsyncCallSosNumberSetWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                sosData1,
                                "custom",
                                desc1,
                                false
                        ).execute();
                    }
                }
                else
                {
                    // This path is taken for "" or "null". No request is made.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ورودی نخستین شماره SOS خالی است");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }
                    );
                    AlertDialog alertDialog = builder.show();
                }
            }
        });


        // Same checks as slot 1, but for field 2. It differs only in the command prefix.
        btnSetDeviceSosNumberCommand2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sosNumber2 = edtDeviceSosNumberCommand2.getText().toString();
                if (sosNumber2 != null &&
                        !sosNumber2.equals("") && !sosNumber2.equals("null")) {
                    if (sosNumber2.trim().length() < 11 &&
                            !sosNumber2.trim().startsWith("+") && !sosNumber2.trim().startsWith("0") &&
                            !sosNumber2.trim().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("ورودی دومین شماره SOS معتبر نیست");
                        builder.setTitle("");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );
                        AlertDialog alertDialog = builder.show();
                    } else {
                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The one extra comma leaves the first slot empty, so the number lands in
                        // slot 2: "+12345678901" becomes "sos,a,,+12345678901#".
                        String sosData2 =
                                "sos,a,," +
                                        ((sosNumber2.equals("") || sosNumber2.equals("null")) ?
                                                "" : sosNumber2) +
                                        "#";
                        String desc2 = "sos number setting";
                        Log.i(TAG, "sosData2:" + sosData2);
                        new AsyncCallSosNumberSetWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                sosData2,
                                "custom",
                                desc2,
                                false
                        ).execute();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ورودی دومین شماره SOS خالی است");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }
                    );
                    AlertDialog alertDialog = builder.show();
                }
            }
        });

        // Same checks as slot 1, but for field 3 and with two leading empty slots.
        btnSetDeviceSosNumberCommand3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sosNumber3 = edtDeviceSosNumberCommand3.getText().toString();
                if (sosNumber3 != null &&
                        !sosNumber3.equals("") && !sosNumber3.equals("null")) {
                    if (sosNumber3.trim().length() < 11 &&
                            !sosNumber3.trim().startsWith("+") && !sosNumber3.trim().startsWith("0") &&
                            !sosNumber3.trim().equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("ورودی سومین شماره SOS معتبر نیست");
                        builder.setTitle("");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );
                        AlertDialog alertDialog = builder.show();
                    } else {
                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The two extra commas place the number in slot 3: "+12345678901" becomes
                        // "sos,a,,,+12345678901#".
                        String sosData3 =
                                "sos,a,,," +
                                        ((sosNumber3.equals("") || sosNumber3.equals("null")) ?
                                                "" : sosNumber3) +
                                        "#";
                        String desc3 = "sos number setting";
                        Log.i(TAG, "sosData3:" + sosData3);
                        new AsyncCallSosNumberSetWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                sosData3,
                                "custom",
                                desc3,
                                false
                        ).execute();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ورودی سومین شماره SOS خالی است");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }
                    );
                    AlertDialog alertDialog = builder.show();
                }
            }
        });

        // The center number gets a simpler check than the SOS numbers: only emptiness and length
        // are tested, with no prefix test.
        btnSetDeviceCenterNumberCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String centerNumber = edtDeviceCenterNumberCommand.getText().toString();
                if (centerNumber != null &&
                        !centerNumber.equals("") && !centerNumber.equals("null")) {
                    // Length is measured on the untrimmed text, so any value under 11 characters
                    // is rejected whatever it starts with. "+1234567" is rejected, while
                    // "12345678901" passes.
                    if (centerNumber.length() < 11) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("ورودی شماره Center معتبر نیست");
                        builder.setTitle("");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                    }
                                }
                        );
                        AlertDialog alertDialog = builder.show();
                    } else {
                        progressDialog =
                                ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        // The raw text is placed between "center,a," and "#". For example,
                        // "12345678901" becomes "center,a,12345678901#".
                        new AsyncCallCenterNumberSetWS(
                                MapsActivity.targetedCarInfo.DeviceId,
                                "center,a," + centerNumber + "#",
                                "custom",
                                "center number setting",
                                false
                        ).execute();
                    }
                }
                else
                {
                    // This path is taken for "" or "null". No request is made.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("ورودی شماره Center را خالی است");
                    builder.setTitle("");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            }
                    );
                    AlertDialog alertDialog = builder.show();
                }
            }
        });

        btnBackFromReferenceNumberCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        // Sends "sos#". A 200 reply only confirms that the command was accepted. The numbers
        // themselves arrive later through MyReceiver.
        btnGetDeviceSosNumberCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                progressDialog =
                        ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The get SOS task has its command text, type and description fixed, so only the
                // device id is passed.
                new AsyncCallSosNumberGetWS(
                        MapsActivity.targetedCarInfo.DeviceId
                ).execute();
            }
        });

        // Sends "center#". Its reply is handled the same way as the SOS get, and the value comes
        // back through MyReceiver's "CENTER" extra.
        btnGetDeviceCenterNumberCommand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressDialog =
                        ProgressDialog.show(getActivity(), "", "لطفا صبر کنید...", true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Only the device id is passed. The center get task holds the command fields
                // itself.
                new AsyncCallCenterNumberGetWS(
                        MapsActivity.targetedCarInfo.DeviceId
                ).execute();
            }
        });

        return myView;
    }

    /**
     * Blocking call that is run only from the tasks' doInBackground methods. It returns the HTTP
     * status code, such as 200 or 202, or -2 when the network call throws. The token is read from
     * MapsActivity.authenticatedCustomer while the request is being built, which happens outside
     * the try block.
     */
    public int sendCommand(int deviceId, String data, String type, String description, Boolean textChannel) {

        Log.i(TAG, "sendCommand->id:" + deviceId + " data:" + data + " type:" + type);
        // A new client is built on each call. The read timeout of 60 seconds is much longer than
        // connect and write, so a slow reply still counts as a response rather than a -2.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        MediaType mediaType = MediaType.parse("application/json");
        // The JSON is assembled by hand. JSONObject.quote wraps each string in quotes and escapes
        // it, while deviceId and textChannel are written without quotes. For example, id 7 with
        // "sos#" gives "deviceId": 7, "data": "sos#", "textChannel":false.
        String commandBody = "{\r\n" +
                "    \"deviceId\": " + deviceId + ",\r\n" +
                "    \"data\": " + JSONObject.quote(data) + ",\r\n" +
                "    \"type\": " + JSONObject.quote(type) + ",\r\n" +
                "    \"description\": " + JSONObject.quote(description) + ",\r\n" +
                "    \"textChannel\":" + textChannel + " \r\n" +
                "}";

        Log.i(TAG, "Command Body:" + commandBody);
        // This (MediaType, String) overload is OkHttp 3's form. It encodes the text as UTF-8
        // unless the media type names a charset.
        RequestBody body = RequestBody.create(mediaType, commandBody);
        // The bearer token comes from the customer object shared through MapsActivity.
        // onCreateView disables the command buttons when that customer has no user name, but this
        // method does not check the token itself.
        Request request = new Request.Builder()
                .url("https://api.tracker.example:44343/api/commands/send")
                .method("POST", body)
                .addHeader("Authorization",
                        "Bearer "
                                + MapsActivity.authenticatedCustomer.Token)
                .addHeader("Content-Type", "application/json")
                .build();
        try {
            // execute() blocks until the reply or a timeout. That is why it runs inside
            // AsyncTask.doInBackground: Android rejects network calls on the main thread.
            Response response = client.newCall(request).execute();
            // body().string() reads and closes the body. The content is only logged, and callers
            // see just the status code.
            Log.i(TAG, "" + response.code() + "---" + response.body().string());
            // Any HTTP status is returned, including error statuses such as 401 or 500. Callers
            // treat every code other than 200, 202 and -2 as a failed command.
            return response.code();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception inside the try, such as a timeout, an unreachable host or an I/O
            // failure, becomes -2. Each task's onPostExecute shows a connection-error alert for
            // -2.
            return -2; // Server Error Code
        }
    }

    /**
     * Follow-up task that the set and delete tasks start after a 200 or 202 reply, sending
     * "save#". It reports errors with alerts like the others, but on success it only logs.
     */
    private class AsyncSaveNumberWS extends AsyncTask<String, Void, Void> {

        /**
         * Starts at -2, so if doInBackground never assigns a code, onPostExecute reports a
         * connection error.
         */
        int responseCode = -2;
        int _id;
        /**
         * These defaults are replaced by the constructor. Every caller passes "save#", "custom",
         * "save" and false.
         */
        String _data="save#";
        String _type="-";
        String _description="-";
        Boolean _textChannel=false;

        public AsyncSaveNumberWS(
                int deviceId,
                String data,
                String type,
                String description,
                Boolean textChannel) {
            _id = deviceId;
            _data = data;
            _type = type;
            _description = description;
            _textChannel = textChannel;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // Runs on the background thread and only stores the code. All UI work waits for
            // onPostExecute on the main thread.
            responseCode = sendCommand(_id, _data, _type, _description, _textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // No new progress dialog is shown for this task. This dismisses whatever dialog the
            // shared field holds now, which is normally the one the earlier task has already
            // dismissed.
            progressDialog.dismiss();


            // Outcomes: -2 shows a connection-error alert, any code other than 200 or 202 shows a
            // send-failed alert, and 200 or 202 counts as success.
            if (responseCode == -2) {
                Log.i(TAG, "Error on " + _id + " at Sos: Server Error");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                // The log says "Sos" even when the save follows a center command.
                Log.i(TAG, "Error on " + _id + " at Sos: responseCode:" + responseCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // On success the save step stays silent, so the user sees only the toast from the
                // set or delete task that started it.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Number Saved. responseCode:" + responseCode);
                } else if (responseCode == 202) {
                    Log.i(TAG, "on " + _id + " Number Save Command was Send to Server. responseCode:" + responseCode);
                }
            }
        }

        /**
         * Only logs. The progress dialog is shown by the click handler before execute() is called.
         */
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        /**
         * Only logs.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Asks the device for its SOS numbers. The reply code shows only whether the command was sent;
     * the numbers arrive through MyReceiver.
     */
    private class AsyncCallSosNumberGetWS extends AsyncTask<String, Void, Void> {

        int responseCode = -2;
        int _id;
        /**
         * Fixed command fields. The constructor sets only the device id.
         */
        String data = "sos#";
        String type = "custom";
        String description = "get sos numbers";
        Boolean textChannel = false;

        public AsyncCallSosNumberGetWS(int deviceId) {
            _id = deviceId;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // Blocking call on the background thread. Its status code decides which branch
            // onPostExecute takes.
            responseCode = sendCommand(_id, data, type, description, textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismissed before any alert or toast, so the result is never hidden behind the
            // spinner.
            progressDialog.dismiss();


            // -2 means sendCommand caught an exception, not that the server sent an error status.
            if (responseCode == -2) {
                Log.i(TAG, "Error on " + _id + " at Sos get: Server Error");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                Log.i(TAG, "Error on " + _id + " at Sos get: responseCode:" + responseCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // A 200 reply only logs here. The three fields are filled later, when MyReceiver
                // gets a broadcast with an "SOS" extra.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Sos Number Request. responseCode:" + responseCode);
                } else if (responseCode == 202) {
                    // For a get request, this code treats 202 as an offline device. It shows a
                    // short toast and sets an "Offline" hint in each SOS field.
                    Log.i(TAG, "on " + _id + " Offline Device and Can't get Sos Numbers. responseCode:" + responseCode);
                    Toast.makeText(context, "دستگاه مورد نظر آفلاین است", Toast.LENGTH_SHORT).show();
                    // Only the hint changes. Any text already in the field stays, and a hint is
                    // visible only while the field is empty.
                    edtDeviceSosNumberCommand1.setHint("Offline");
                    edtDeviceSosNumberCommand2.setHint("Offline");
                    edtDeviceSosNumberCommand3.setHint("Offline");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Center-number counterpart of AsyncCallSosNumberGetWS, using the fixed command "center#".
     */
    private class AsyncCallCenterNumberGetWS extends AsyncTask<String, Void, Void> {

        int responseCode = -2;
        int _id;
        String data = "center#";
        String type = "custom";
        String description = "get center number";
        Boolean textChannel = false;

        public AsyncCallCenterNumberGetWS(int deviceId) {
            _id = deviceId;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // The result is stored for onPostExecute, which runs on the main thread.
            responseCode = sendCommand(_id, data, type, description, textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismissed first, so the alert or toast that follows is visible.
            progressDialog.dismiss();


            if (responseCode == -2) {
                Log.i(TAG, "Error on " + _id + " at center get: Server Error");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                Log.i(TAG, "Error on " + _id + " at center get: responseCode:" + responseCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // On 200 the value arrives later through MyReceiver's "CENTER" extra.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Center Number Request. responseCode:" + responseCode);
                } else if (responseCode == 202) {
                    // On 202, as with the SOS get, the field is marked with an "Offline" hint and
                    // a toast is shown.
                    Log.i(TAG, "on " + _id + " Offline Device and Can't get Center Numbers. responseCode:" + responseCode);
                    Toast.makeText(context, "دستگاه مورد نظر آفلاین است", Toast.LENGTH_SHORT).show();
                    edtDeviceCenterNumberCommand.setHint("Offline");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Sends one "sos,a,..." command built by a set button. On a 200 or 202 reply it shows a toast,
     * then starts AsyncSaveNumberWS.
     */
    private class AsyncCallSosNumberSetWS extends AsyncTask<String, Void, Void> {

        int responseCode = -2;
        int _id;
        /**
         * Replaced by the constructor. Every shown caller passes the full command string.
         */
        String _data="sos,a,#";
        String _type="-";
        String _description="-";
        Boolean _textChannel=false;

        public AsyncCallSosNumberSetWS(
                int deviceId,
                String data,
                String type,
                String description,
                Boolean textChannel) {
            _id = deviceId;
            _data = data;
            _type = type;
            _description = description;
            _textChannel = textChannel;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // The command text sent is exactly what the click handler built, including the leading
            // commas that pick the slot.
            responseCode = sendCommand(_id, _data, _type, _description, _textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismisses the dialog opened by the set button before any alert or toast is shown.
            progressDialog.dismiss();


            if (responseCode == -2) {
                Log.i(TAG, "Error on " + _id + " at Sos: Server Error");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                Log.i(TAG, "Error on " + _id + " at Sos: responseCode:" + responseCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // 200 and 202 get different long toasts. Per this code's logs, 202 means the
                // server took the command for later delivery rather than delivering it now.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Sos Number Delivery. responseCode:" + responseCode);
                    Toast.makeText(context, "شماره SOS با موفقیت ثبت شد", Toast.LENGTH_LONG).show();
                } else if (responseCode == 202) {
                    Log.i(TAG, "on " + _id + " Sos Number was Send to Server. responseCode:" + responseCode);
                    Toast.makeText(context, "شماره SOS با موفقیت ارسال شد و به محض آنلاین شدن دستگاه ثبت خواهد شد", Toast.LENGTH_LONG).show();
                }

                // The save command is sent only after success. It uses the selected car's device
                // id at the time this runs, not this task's _id, so the two differ if the
                // selection changed while the request was in flight.
                new AsyncSaveNumberWS(
                        MapsActivity.targetedCarInfo.DeviceId,
                        "save#",
                        "custom",
                        "save",
                        false
                ).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Center counterpart of AsyncCallSosNumberSetWS. It sends the "center,a,<number>#" string
     * built by the set button and chains the same save command.
     */
    private class AsyncCallCenterNumberSetWS extends AsyncTask<String, Void, Void> {

        int responseCode = -2;
        int _id;
        /**
         * Replaced by the constructor, which the center set button calls with the full command.
         */
        String _data="center,a,#";
        String _type="-";
        String _description="-";
        Boolean _textChannel=false;

        public AsyncCallCenterNumberSetWS(
                int deviceId,
                String data,
                String type,
                String description,
                Boolean textChannel) {
            _id = deviceId;
            _data = data;
            _type = type;
            _description = description;
            _textChannel = textChannel;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // Runs on the background thread and only records the status code.
            responseCode = sendCommand(_id, _data, _type, _description, _textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismisses the center set button's progress dialog before any result is shown.
            progressDialog.dismiss();


            if (responseCode == -2) {
                Log.i(TAG, "Error on " + _id + " at Sos: Server Error");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                Log.i(TAG, "Error on " + _id + " at Sos: responseCode:" + responseCode);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // 200 and 202 show different long toasts. Either way, the save command follows.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Center Number Delivery. responseCode:" + responseCode);
                    Toast.makeText(context, "شماره Center با موفقیت ثبت شد", Toast.LENGTH_LONG).show();
                } else if (responseCode == 202) {
                    Log.i(TAG, "on " + _id + " Center Number was Send to Server. responseCode:" + responseCode);
                    Toast.makeText(context, "شماره Center با موفقیت ارسال شد و به محض آنلاین شدن دستگاه ثبت خواهد شد", Toast.LENGTH_LONG).show();
                }

                // As in the SOS set task, the device id is read again from MapsActivity here
                // rather than taken from _id.
                new AsyncSaveNumberWS(
                        MapsActivity.targetedCarInfo.DeviceId,
                        "save#",
                        "custom",
                        "save",
                        false
                ).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Sends one "sos,d,n#" command. The text field was already cleared by the click handler before
     * this task started.
     */
    private class AsyncCallSosNumberDeleteWS extends AsyncTask<String, Void, Void> {

        int responseCode = -2;
        int _id;
        String _data="sos,d#";
        String _type="-";
        String _description="-";
        Boolean _textChannel=false;

        public AsyncCallSosNumberDeleteWS(
                int deviceId,
                String data,
                String type,
                String description,
                Boolean textChannel) {
            _id = deviceId;
            _data = data;
            _type = type;
            _description = description;
            _textChannel = textChannel;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // The slot digit in _data decides which SOS number the device drops.
            responseCode = sendCommand(_id, _data, _type, _description, _textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismisses the dialog opened after confirmation. The alert or toast follows.
            progressDialog.dismiss();


            // Unlike the set tasks, neither error branch writes a log line. Only the alert reports
            // the failure.
            if (responseCode == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // 200 and 202 show different long toasts. Neither restores the field text that the
                // click handler cleared.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Sos Number Deletion. responseCode:" + responseCode);
                    Toast.makeText(context, "شماره SOS با موفقیت حذف شد", Toast.LENGTH_LONG).show();
                } else if (responseCode == 202) {
                    Log.i(TAG, "on " + _id + " Sos Number Deletion was Send to Server. responseCode:" + responseCode);
                    Toast.makeText(context, "دستور حذف شماره SOS با موفقیت ارسال شد و به محض آنلاین شدن دستگاه عملیات حذف انجام خواهد شد", Toast.LENGTH_LONG).show();
                }

                // A successful delete is followed by the same save command that follows a set.
                new AsyncSaveNumberWS(
                        MapsActivity.targetedCarInfo.DeviceId,
                        "save#",
                        "custom",
                        "save",
                        false
                ).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Sends the fixed "center,d#" command. It is the only delete that does not clear its field
     * first.
     */
    private class AsyncCallCenterNumberDeleteWS extends AsyncTask<String, Void, Void> {

        int responseCode = -2;
        int _id;
        String data="center,d#";
        String type="custom";
        String description="delete center number";
        Boolean textChannel=false;

        public AsyncCallCenterNumberDeleteWS(
                int deviceId) {
            _id = deviceId;
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i(TAG, "doInBackground");

            // Runs on the background thread with the fixed command fields and the device id from
            // the constructor.
            responseCode = sendCommand(_id, data, type, description, textChannel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i(TAG, "onPostExecute");
            // Dismisses the dialog opened after the user confirmed.
            progressDialog.dismiss();


            if (responseCode == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("اتصال به سرور با خطا مواجه شد");
                builder.setTitle("خطای اتصال به سرور");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else if (responseCode != 200 && responseCode != 202) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("ارسال دستور با مشکل مواجه شد");
                builder.setTitle("خطا");
                builder.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        }
                );
                AlertDialog alertDialog = builder.show();

            } else {

                // As in the SOS delete, 200 and 202 show different long toasts.
                if (responseCode == 200) {
                    Log.i(TAG, "on " + _id + " Center Number Deletion. responseCode:" + responseCode);
                    Toast.makeText(context, "شماره Center با موفقیت حذف شد", Toast.LENGTH_LONG).show();
                } else if (responseCode == 202) {
                    Log.i(TAG, "on " + _id + " Center Number Deletion was Send to Server. responseCode:" + responseCode);
                    Toast.makeText(context, "دستور حذف شماره Center با موفقیت ارسال شد و به محض آنلاین شدن دستگاه عملیات حذف انجام خواهد شد", Toast.LENGTH_LONG).show();
                }

                // The save command follows a successful center delete as well.
                new AsyncSaveNumberWS(
                        MapsActivity.targetedCarInfo.DeviceId,
                        "save#",
                        "custom",
                        "save",
                        false
                ).execute();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.i(TAG, "onProgressUpdate");
        }
    }

    /**
     * Fills the static text fields from the "SOS" and "CENTER" string extras of a broadcast. Each
     * extra is handled on its own, so a broadcast may update one group, both, or neither.
     * Registration is not done in this class.
     */
    public static class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MyReceiver", "Event onReceiver");
            // The toast appears on every broadcast, even one that carries neither extra.
            Toast.makeText(context, "داده ها از دستگاه دریافت شد", Toast.LENGTH_LONG)
                    .show();

            // A missing extra leaves the SOS fields untouched, and so does the text "null" or "".
            // Only other text replaces their contents.
            String sos = intent.getStringExtra("SOS");
            if (sos != null) {
                Log.i("MyReceiver", "sos:" + sos);
                if (!sos.equals("null") && !sos.equals("")) {
                    try {
                        // Each number follows its "SOSn:" marker; the text between numbers is cut off by 6 chars
                        int sos3Start = sos.lastIndexOf("SOS3:") + 5;
                        int sos2Start = sos.lastIndexOf("SOS2:") + 5;
                        int sos1Start = sos.lastIndexOf("SOS1:") + 5;
                        edtDeviceSosNumberCommand1.setHint("");
                        // Worked example: for "SOS1:123,SOS2:456,SOS3:789", the markers give
                        // starts 5, 14 and 23. substring(5, 8) is "123" and substring(14, 17) is
                        // "456", because the "- 6" drops the one separator character before the
                        // next marker. substring(23) is "789".
                        edtDeviceSosNumberCommand1.setText(sos.substring(sos1Start, sos2Start - 6));
                        edtDeviceSosNumberCommand2.setHint("");
                        edtDeviceSosNumberCommand2.setText(sos.substring(sos2Start, sos3Start - 6));
                        edtDeviceSosNumberCommand3.setHint("");
                        edtDeviceSosNumberCommand3.setText(sos.substring(sos3Start));
                    } catch (Exception ex) {
                        // Reached when a marker is missing: lastIndexOf gives -1, so the start
                        // becomes 4 and a range such as substring(5, -2) throws. All three fields
                        // are then blanked, and the inner catch swallows any further failure, for
                        // example when the fields were never bound.
                        try {
                            edtDeviceSosNumberCommand1.setHint("");
                            edtDeviceSosNumberCommand1.setText("");
                            edtDeviceSosNumberCommand2.setHint("");
                            edtDeviceSosNumberCommand2.setText("");
                            edtDeviceSosNumberCommand3.setHint("");
                            edtDeviceSosNumberCommand3.setText("");
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Handled separately from "SOS", so a broadcast may carry either extra, both, or
            // neither.
            String center = intent.getStringExtra("CENTER");
            if (center != null) {
                try {
                    Log.i("MyReceiver", "center:" + center);
                    // Everything after the last colon is kept, untrimmed. For example,
                    // "CENTER:12345" becomes "12345". A colon at index 0 fails the "> 0" test, so
                    // ":123" is only trimmed and stays ":123".
                    if (center.lastIndexOf(":") > 0) {
                        center = center.substring(center.lastIndexOf(":") + 1);

                    } else {
                        // With no colon at all, or one only at index 0, the whole string is kept,
                        // trimmed of surrounding whitespace.
                        center = center.trim();
                    }

                    Log.i("MyReceiver", "center:" + center + " length:" + center.length());

                    // An empty result, or the text "null", blanks the field instead of showing it.
                    // For example, "CENTER:" becomes "" and clears the field.
                    if (center != null && !center.equals("") && !center.equals("null") && center.length() > 0) {
                        edtDeviceCenterNumberCommand.setHint("");
                        edtDeviceCenterNumberCommand.setText(center);
                    } else {
                        edtDeviceCenterNumberCommand.setHint("");
                        edtDeviceCenterNumberCommand.setText("");
                    }
                } catch (Exception ex) {
                    // Any exception in the parsing or display above blanks the center field. A
                    // failure inside this fallback is ignored.
                    try {
                        edtDeviceCenterNumberCommand.setHint("");
                        edtDeviceCenterNumberCommand.setText("");
                    } catch (Exception e) {
                    }
                }
            }
        }

    }


}

/*
 * Builds a dialog that shows a tracked address and lets the user pick a queue, enabling Save only
 * after a choice. Save sends the choice to AccountController.useManualQueue. The result is shown
 * in the dialog, closes it on success and is passed to done only while the dialog is still
 * showing. An optional button closes the dialog and then runs findByRr.
 */
package ua.belvozo.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

final class AddressQueueDialog {

  final AlertDialog dialog;

  AddressQueueDialog(Context context, AccountController account, PrototypeStore.Tracking old, List<String> queues,
      Runnable findByRr, AccountController.Callback done) {
    LinearLayout body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    // Converts 24dp to pixels using the screen density.
    int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
    body.setPadding(pad, 0, pad, pad / 2);
    TextView address = new TextView(context);
    address.setText(old.addressLabel);
    address.setTextSize(18);
    body.addView(address);
    TextView help = new TextView(context);
    help.setText(R.string.address_manual_help);
    body.addView(help);
    MaterialButton saveButton = new MaterialButton(context);
    saveButton.setText(R.string.address_save_manual);
    saveButton.setTag("address-manual-save");
    saveButton.setEnabled(false);
    // A one-element array lets the selection lambda store the chosen queue where the Save listener
    // can read it.
    String[] selected = {null};
    body.addView(AddressEditor.queueChoice(context, queues, queue -> {selected[0] = queue; saveButton.setEnabled(true);}));
    TextView status = new TextView(context);
    body.addView(status);
    body.addView(saveButton);
    ScrollView scroll = new ScrollView(context);
    scroll.addView(body);
    dialog = new MaterialAlertDialogBuilder(context)
      .setTitle(R.string.address_wrong_queue)
      .setView(scroll)
      .setNegativeButton(R.string.cancel, null)
      .create();
    saveButton.setOnClickListener(btn -> {
      // Ignores taps while the account controller is busy or before any queue is chosen.
      if (account.busy() || selected[0] == null) return;
      saveButton.setEnabled(false);
      status.setText(R.string.address_saving);
      account.useManualQueue(old, selected[0], error -> {
        // If the user closed the dialog before the result arrived, nothing is updated and done is
        // not called.
        if (!dialog.isShowing()) return;
        // 0 means success. Any other value is shown as a string resource and re-enables Save for
        // another try.
        if (error == 0) dialog.dismiss();
        else { status.setText(error); saveButton.setEnabled(true); }
        done.done(error);
      });
    });
    if (findByRr != null) {
      MaterialButton rr = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
      rr.setText(R.string.address_lookup_rr);
      rr.setTag("address-find-rr");
      body.addView(rr);
      rr.setOnClickListener(btn -> {
        dialog.dismiss();
        // Posting to the main looper makes findByRr run after the dismissal instead of inside this
        // click.
        new Handler(Looper.getMainLooper()).post(findByRr);
      });
    }
  }
}

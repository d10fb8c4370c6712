/*
 * Hosts the settings fragment declared in its layout and gives that fragment two things to call:
 * one that shows or hides a banner leading to the system accessibility settings, and one that
 * builds the about dialog. The fragment toggles the banner from its onResume and opens the dialog
 * from its about entry. The activity itself only handles taps on the banner.
 */
package vn.tb.th.touchtolock;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DoubleTapLiteActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout active;
    private DoubleTapLiteFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_double_tap_lite);
        // Has to follow setContentView because findViewById searches the inflated layout; called
        // earlier, it returns null and the next line throws.
        active = findViewById(R.id.active);
        active.setOnClickListener(this);
        fragment = (DoubleTapLiteFragment) getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.active) {
            // The toast tells the user why the settings screen is opening. Nothing waits for a
            // result here: the fragment checks the service again in its next onResume.
            Toast.makeText(this, getString(R.string.request_accessibility), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
        }
    }

    public void showRequestActive(boolean value) {
        // Uses GONE rather than INVISIBLE, so the banner gives up its space in the layout; the
        // fragment passes true only while the service is not running.
        active.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public void showAlertDialog() {
        // Inflated with no parent because the dialog attaches the view itself; the TextViews are
        // filled after create() since they live in this same view object.
        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_about, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(mView);
        dialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        // Cancelling closes the dialog, the same result as touching outside it,
                        // which is allowed below.
                        dialog.cancel();
                    }
                });
        Dialog aboutDialog = dialogBuilder.create();

        TextView version = mView.findViewById(R.id.version);
        version.setText(getString(R.string.version) + ": 2.3.1");

        TextView dev = mView.findViewById(R.id.dev);
        dev.setText(getString(R.string.dev) + ": Sample Studio");

        TextView email = mView.findViewById(R.id.email);
        email.setText(getString(R.string.email) + ": developer@mail.example");

        aboutDialog.setTitle(getString(R.string.app_name));
        aboutDialog.setCanceledOnTouchOutside(true);
        // The window attributes can only be read after create(); the dialog is then centered on
        // screen before it is shown.
        WindowManager.LayoutParams lp = aboutDialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        aboutDialog.getWindow().setAttributes(lp);
        aboutDialog.show();
    }
}

package com.pelvofen.mailapplib.dialog;

import android.os.Bundle;
import android.support.v4.app.h;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.AdDialogFragment;

public class HostTypeDialog extends AdDialogFragment {
  private static final String TAG = "com.pelvofen.mailapplib.d.ac";

  public interface HostTypeListener {
    void onHostTypeSelected(h dialog, int hostType);
    void onCancel(h dialog);
  }
  private HostTypeListener listener;

  public void setListener(HostTypeListener listener) {
    this.listener = listener;
  }

  public static HostTypeDialog newInstance(HostTypeListener listener) {
    HostTypeDialog dialog = new HostTypeDialog();
    dialog.listener = listener;
    return dialog;
  }

  @Override
  public void a_(Bundle savedInstanceState) {
    super.a_(savedInstanceState);
    this.a(0, 0);
  }

  @Override
  public View a(LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.dialog_other, container, false);
    this.c().setTitle(R.string.choose_host_type);

    // IMAP
    Button btnImap = (Button) v.findViewById(R.id.btn_imap);
    btnImap.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onHostTypeSelected(HostTypeDialog.this, 1);
        }
      }
    });

    // POP3
    Button btnPop3 = (Button) v.findViewById(R.id.btn_pop3);
    btnPop3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener != null) {
          listener.onHostTypeSelected(HostTypeDialog.this, 2);
        }
      }
    });

    // cancel
    Button btnCancel = (Button) v.findViewById(R.id.btn_cancel);
    btnCancel.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (listener == null) {
          Log.w(TAG, "no listener");
          try { HostTypeDialog.this.b(); } catch (Exception e) { e.printStackTrace(); }
        }
        else {
          listener.onCancel(HostTypeDialog.this);
        }
      }
    });

    return v;
  }
}

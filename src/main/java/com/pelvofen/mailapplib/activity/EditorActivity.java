package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.commonsware.cwac.richedit.RichEditText;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.base.BaseActivity;

/**
 * Full-screen editor of an HTML text (extra "text"). The result holds the edited
 * "text" and echoes the "id" it was given; cancel returns no data.
 */
public class EditorActivity extends BaseActivity {

    private RichEditText editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        editor = (RichEditText) findViewById(R.id.edt);
        String text = getIntent().getStringExtra("text");
        if (savedInstanceState == null && text != null) {
            editor.setText(AppHelper.fromHtml(text));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_save || id == android.R.id.home) {
            saveAndFinish();
            return true;
        } else if (id == R.id.menu_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        saveAndFinish();
    }

    private void saveAndFinish() {
        Intent data = new Intent();
        data.putExtra("text", AppHelper.toHtml(editor.getText()));
        if (getIntent().hasExtra("id")) {
            data.putExtra("id", getIntent().getStringExtra("id"));
        }
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Edits the look of one stored popup row and writes it back through the content provider. The
 * row's _id comes from the fragment arguments. On a fresh start a CursorLoader reads that row into
 * a PopupSettings model; after recreation the model comes from the saved Bundle instead, and in
 * both cases the list of setting rows is then built from the model. Clicking a row opens a color
 * picker, slider, size or style dialog whose listener updates both the model and that row's
 * preview text or swatch. The menu saves the model as an update on the same _id, shows a sample
 * popup built from the model, or leaves without saving.
 */
package com.pelvofen.mailapplib.fragment;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obtetra.intent.IntentHelper;
import com.pelvofen.mailapplib.AppHelper;
import com.pelvofen.mailapplib.AppHelper.RowViews;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.Extras.ExtraKeys;
import com.pelvofen.mailapplib.dialog.ButtonStyleDialog;
import com.pelvofen.mailapplib.dialog.CommandStyleDialog;
import com.pelvofen.mailapplib.dialog.FontSizeDialog;
import com.pelvofen.mailapplib.dialog.SliderDialog;
import com.pelvofen.mailapplib.provider.MailProvider;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/**
 * List screen whose rows are plain views held in a MergeAdapter, with the row view's id, not its
 * list position, deciding which editor a click opens.
 */
public class PopupEditorFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "PopupEditorFragment";
    /**
     * Id under which the popup row's CursorLoader is registered with the activity's LoaderManager.
     */
    private static final int LOADER_ID = PopupEditorFragment.class.hashCode();
    /**
     * Tag of the transparency slider dialog; restoreDialogListeners looks the slider up by this
     * same tag, so the two uses must stay equal.
     */
    private static final String DIALOG_TAG = ListFragment.class.getName();
    /**
     * Holds every settings, spacer and footer view in the order buildPreviewViews adds them, which
     * is the order they appear on screen.
     */
    private final com.commonsware.cwac.merge.MergeAdapter mAdapter = new com.commonsware.cwac.merge.MergeAdapter();
    /**
     * Working copy of the popup's settings; the cursor or the saved Bundle fills it, the dialog
     * listeners change it, and saving, saving state and the preview all read it.
     */
    private final PopupSettings mModel = new PopupSettings();
    /**
     * Listener objects are created once per fragment so the same instances can be handed to new
     * dialogs and reattached to restored ones.
     */
    private final TransparencyListener mDialogListener = new TransparencyListener();
    private final TitleSizeListener titleSizeListener = new TitleSizeListener();
    private final SubjectSizeListener subjectSizeListener = new SubjectSizeListener();
    private final MessageSizeListener messageSizeListener = new MessageSizeListener();
    private final ButtonRowStyleListener buttonRowStyleListener = new ButtonRowStyleListener();
    private final ButtonStyleListener buttonStyleListener = new ButtonStyleListener();
    /**
     * Cursor delivered by the loader; it is read only while filling the model and is dropped on
     * loader reset.
     */
    private Cursor mCursor;
    /**
     * _id of the popup row being edited, used as the single selection argument for both the load
     * and the save.
     */
    private String mLabelId;
    /**
     * The DialogFragment currently shown, if any; listeners set it back to null once their dialog
     * is dismissed, and dismissDialogs closes it before another editor opens.
     */
    private DialogFragment dialog;
    /**
     * Row views are kept so listeners can find each row's preview child and update it after a
     * change.
     */
    private View transparencyRow;
    private View roundedCornersRow;
    private View dividerColorRow;
    private View titleTextColorRow;
    private View titleTextSizeRow;
    private View subjectTextColorRow;
    private View subjectTextSizeRow;
    private View messageTextColorRow;
    private View messageTextSizeRow;
    private View buttonStyleRow;
    private View buttonColorRow;
    private View buttonTextColorRow;
    private View buttonRowStyleRow;
    /**
     * Only the divider color picker is stored here; the other color pickers live in local
     * variables.
     */
    private ColorPickerDialog colorPickerDialog;

    // Opens the editor that belongs to the clicked settings row.
    @Override
    public void onListItemClick(final ListView l, final View v, int position, long id) {
        // The ids compared here are the ones buildPreviewViews sets on each row, so a new row
        // needs both a setId call there and a branch here.
        if (v.getId() == R.id.transparency) {
            showTransparencyDialog();
        } else if (v.getId() == R.id.rounded_corners) {
            toggleRoundedCorners();
        } else if (v.getId() == R.id.divider_color) {
            showDividerColorPicker();
        } else if (v.getId() == R.id.title_text_color) {
            showTitleColorPicker();
        } else if (v.getId() == R.id.title_text_size) {
            showTitleSizePicker();
        } else if (v.getId() == R.id.subject_text_color) {
            showSubjectColorPicker();
        } else if (v.getId() == R.id.subject_text_size) {
            showSubjectSizePicker();
        } else if (v.getId() == R.id.message_text_color) {
            showMessageColorPicker();
        } else if (v.getId() == R.id.message_text_size) {
            showMessageSizePicker();
        } else if (v.getId() == R.id.button_color) {
            showButtonColorPicker();
        } else if (v.getId() == R.id.button_text_color) {
            showButtonTextColorPicker();
        } else if (v.getId() == R.id.button_row_style) {
            showButtonRowStylePicker();
        } else if (v.getId() == R.id.button_style) {
            onButtonStyleClick();
        } else {
            Log.e(TAG, "error");
        }

        // The row's view id is passed on as the item id in place of the adapter id.
        super.onListItemClick(l, v, position, v.getId());
    }

    private void onButtonStyleClick() {
        showButtonStyleDialog(buttonStyleListener);
    }

    private void showTransparencyDialog() {
        // The slider works in opacity while the model stores the inverse; for example a stored
        // bgTransparency of 64 opens the slider at 255 - 64 = 191.
        showSliderDialog(255 - mModel.bgTransparency, mDialogListener);
    }

    /**
     * Flips the check box and the model field together so the two never disagree; a checked box
     * becomes unchecked and roundedCorners becomes false.
     */
    private void toggleRoundedCorners() {
        CompoundButton checkBox = (CompoundButton) roundedCornersRow.findViewById(R.id.chk);
        // Comparing with false negates the current state, so true becomes false and false becomes
        // true.
        boolean isChecked = checkBox.isChecked() == false;
        mModel.roundedCorners = isChecked;
        checkBox.setChecked(isChecked);
    }

    private void showDividerColorPicker() {
        // Closes any dialog or picker already open so only one editor is on screen at a time.
        dismissDialogs();
        colorPickerDialog = new ColorPickerDialog(getActivity(), mModel.dividerColor);
        colorPickerDialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Forces the alpha byte to full, so a picked 0x00336699 is stored and shown as
                // 0xFF336699.
                int newColor = color | 0xFF000000;
                mModel.dividerColor = newColor;
                // Updates the row's swatch at once so the list reflects the new color without a
                // rebuild.
                View lytColor = dividerColorRow.findViewById(R.id.lyt_preview);
                lytColor.setBackgroundColor(newColor);
            }
        });
        colorPickerDialog.show();
    }

    private void showTitleColorPicker() {
        dismissDialogs();
        // This picker is held in a local variable, so dismissDialogs does not reach it.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), mModel.titleTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // The chained assignment stores the opaque color in the model and reuses the same
                // value for the swatch.
                int newColor = mModel.titleTextColor = color | 0xFF000000;
                View lytPreview = titleTextColorRow.findViewById(R.id.lyt_preview);
                lytPreview.setBackgroundColor(newColor);
            }
        });

        dialog.show();
    }

    private void showTitleSizePicker() {
        // Each size dialog gets its own tag so restoreDialogListeners can tell which text size a
        // restored dialog belongs to.
        showSizeDialog("TAG_DIALOG_title_SIZE", titleSizeListener);
    }

    private void showSubjectSizePicker() {
        showSizeDialog("TAG_DIALOG_subject_SIZE", subjectSizeListener);
    }

    private void showMessageSizePicker() {
        showSizeDialog("TAG_DIALOG_message_SIZE", messageSizeListener);
    }

    private void showSubjectColorPicker() {
        dismissDialogs();
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), mModel.subjectTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Alpha is forced to full exactly as for the title color.
                int newColor = mModel.subjectTextColor = color | 0xFF000000;
                View lytPreview = subjectTextColorRow.findViewById(R.id.lyt_preview);
                lytPreview.setBackgroundColor(newColor);
            }
        });

        dialog.show();
    }

    private void showMessageColorPicker() {
        dismissDialogs();
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), mModel.messageTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Alpha is forced to full exactly as for the title color.
                int newColor = mModel.messageTextColor = color | 0xFF000000;
                View lytPreview = messageTextColorRow.findViewById(R.id.lyt_preview);
                lytPreview.setBackgroundColor(newColor);
            }
        });

        dialog.show();
    }

    private void showButtonColorPicker() {
        dismissDialogs();
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), mModel.buttonColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // The model is written first and the swatch then reads the opaque value back from
                // it.
                mModel.buttonColor = color | 0xFF000000;
                View lytPreview = buttonColorRow.findViewById(R.id.lyt_preview);
                lytPreview.setBackgroundColor(mModel.buttonColor);
            }
        });

        dialog.show();
    }

    private void showButtonTextColorPicker() {
        dismissDialogs();
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), mModel.buttonTextColor);
        dialog.setOnColorChangedListener(new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Alpha is forced to full and the swatch shows the stored value.
                mModel.buttonTextColor = color | 0xFF000000;
                View lytPreview = buttonTextColorRow.findViewById(R.id.lyt_preview);
                lytPreview.setBackgroundColor(mModel.buttonTextColor);
            }
        });

        dialog.show();
    }

    private void showButtonRowStylePicker() {
        dismissDialogs();
        // The transaction is passed to show, which adds the dialog under the given tag and commits
        // it.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = ButtonStyleDialog.newInstance(buttonRowStyleListener);
        try {
            // The tag matches the one restoreDialogListeners searches for; any exception from
            // showing is logged and the editor stays open.
            dialog.show(transaction, "TAG_DIALOG_button_row_style");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the model is rebuilt from the Bundle before the views are built in
        // onActivityCreated, and listeners are reattached so surviving dialogs still report into
        // this fragment.
        if (savedInstanceState != null) {
            restoreSettings(savedInstanceState);
            restoreDialogListeners();
        }

        // The row id must be present in the arguments, since the load and the save both select on
        // it.
        mLabelId = getArguments().getString(ExtraKeys.ID);
        // Needed for onCreateOptionsMenu to be called, which supplies the save and preview items.
        setHasOptionsMenu(true);
    }

    // Reattaches the listeners to dialogs that survived a configuration change.
    private void restoreDialogListeners() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Each lookup casts to the dialog type that was shown under that tag, so tags and dialog
        // classes must stay paired as in the show methods.
        Fragment tag = fm.findFragmentByTag(DIALOG_TAG);
        if (tag != null) {
            // Tracking the restored dialog again lets dismissDialogs close it before another
            // editor opens.
            dialog = (DialogFragment) tag;
            SliderDialog slider = (SliderDialog) dialog;
            slider.setListener(mDialogListener);
        }

        tag = fm.findFragmentByTag("TAG_DIALOG_title_SIZE");
        if (tag != null) {
            dialog = (DialogFragment) tag;
            FontSizeDialog titleFontSize = (FontSizeDialog) dialog;
            titleFontSize.setListener(titleSizeListener);
        }

        tag = fm.findFragmentByTag("TAG_DIALOG_subject_SIZE");
        if (tag != null) {
            dialog = (DialogFragment) tag;
            FontSizeDialog subjectFontSize = (FontSizeDialog) dialog;
            subjectFontSize.setListener(subjectSizeListener);
        }

        tag = fm.findFragmentByTag("TAG_DIALOG_message_SIZE");
        if (tag != null) {
            dialog = (DialogFragment) tag;
            FontSizeDialog messageFontSize = (FontSizeDialog) dialog;
            messageFontSize.setListener(messageSizeListener);
        }

        tag = fm.findFragmentByTag("TAG_DIALOG_button_row_style");
        if (tag != null) {
            dialog = (DialogFragment) tag;
            ButtonStyleDialog styleDialog = (ButtonStyleDialog) dialog;
            styleDialog.setListener(buttonRowStyleListener);
        }

        tag = fm.findFragmentByTag("TAG_DIALOG_button_style");
        if (tag != null) {
            dialog = (DialogFragment) tag;
            CommandStyleDialog styleDialog = (CommandStyleDialog) dialog;
            styleDialog.setListener(buttonStyleListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // ListFragment finds its list inside this layout, so the layout has to supply the list
        // view it expects.
        return inflater.inflate(R.layout.list, container, false);
    }

    /**
     * Builds every row from the current model values, so the model must be filled from the cursor
     * or the Bundle before this runs.
     */
    private void buildPreviewViews() {
        View firstRow = RowViews.createSpaceRow(getActivity());
        // Spacer, footer and closing rows are added without the enabled flag, so they cannot be
        // clicked; the settings rows pass true.
        mAdapter.addView(firstRow);

        // Converts the stored value into the opacity percent shown to the user; with
        // bgTransparency 64, (255 - 64) * 100 / 255 = 19100 / 255 = 74 under integer division, so
        // the row shows 74%.
        int transparencyPercent = ((255 - mModel.bgTransparency) * 100 / 255);
        transparencyRow = RowViews.createTextPreviewRow(getActivity(), R.string.transparency, Integer.toString(transparencyPercent) + "%");
        transparencyRow.setId(R.id.transparency);
        mAdapter.addView(transparencyRow, true);

        roundedCornersRow = RowViews.createToggleRow(getActivity(), R.string.rounded_corners);
        roundedCornersRow.setId(R.id.rounded_corners);
        // The check box is set from the model so the toggle matches the saved state from the first
        // draw.
        CompoundButton checkBox = (CompoundButton) roundedCornersRow.findViewById(R.id.chk);
        checkBox.setChecked(mModel.roundedCorners);
        mAdapter.addView(roundedCornersRow, true);

        dividerColorRow = RowViews.createColorPreviewRow(getActivity(), R.string.divider_color);
        dividerColorRow.setId(R.id.divider_color);
        // The color rows expose their swatch as a TextView with id lyt_preview, which the pickers
        // later recolor.
        TextView tv = (TextView) dividerColorRow.findViewById(R.id.lyt_preview);
        tv.setBackgroundColor(mModel.dividerColor);
        mAdapter.addView(dividerColorRow, true);

        titleTextColorRow = RowViews.createColorPreviewRow(getActivity(), R.string.title_text_color);
        titleTextColorRow.setId(R.id.title_text_color);
        mAdapter.addView(titleTextColorRow, true);
        tv = (TextView) titleTextColorRow.findViewById(R.id.lyt_preview);
        tv.setBackgroundColor(mModel.titleTextColor);

        titleTextSizeRow = RowViews.createTextPreviewRow(getActivity(), R.string.title_text_size,
                getString(MailProvider.Backgrounds.FontSize.getFontSizeResource(mModel.titleTextSize)));
        titleTextSizeRow.setId(R.id.title_text_size);
        mAdapter.addView(titleTextSizeRow, true);

        subjectTextColorRow = RowViews.createColorPreviewRow(getActivity(), R.string.subject_text_color);
        subjectTextColorRow.setId(R.id.subject_text_color);
        mAdapter.addView(subjectTextColorRow, true);
        tv = (TextView) subjectTextColorRow.findViewById(R.id.lyt_preview);
        tv.setBackgroundColor(mModel.subjectTextColor);

        subjectTextSizeRow = RowViews.createTextPreviewRow(getActivity(), R.string.subject_text_size,
                getString(MailProvider.Backgrounds.FontSize.getFontSizeResource(mModel.subjectTextSize)));
        subjectTextSizeRow.setId(R.id.subject_text_size);
        mAdapter.addView(subjectTextSizeRow, true);

        messageTextColorRow = RowViews.createColorPreviewRow(getActivity(), R.string.message_text_color);
        messageTextColorRow.setId(R.id.message_text_color);
        mAdapter.addView(messageTextColorRow, true);
        tv = (TextView) messageTextColorRow.findViewById(R.id.lyt_preview);
        tv.setBackgroundColor(mModel.messageTextColor);

        messageTextSizeRow = RowViews.createTextPreviewRow(getActivity(), R.string.message_text_size,
                getString(MailProvider.Backgrounds.FontSize.getFontSizeResource(mModel.messageTextSize)));
        messageTextSizeRow.setId(R.id.message_text_size);
        mAdapter.addView(messageTextSizeRow, true);

        buttonRowStyleRow = RowViews.createTextPreviewRow(getActivity(), R.string.button_row_style,
                getString(MailProvider.Backgrounds.LayoutStyle.getLayoutStyleResource(mModel.buttonRowStyle)));
		buttonRowStyleRow.setId(R.id.button_row_style);
        mAdapter.addView(buttonRowStyleRow, true);

        buttonStyleRow = RowViews.createTextPreviewRow(getActivity(), R.string.button_style,
                getString(MailProvider.Backgrounds.PopupStyle.getPopupStyleResource(mModel.buttonStyle)), R.string.hint_popup_command_style);
        buttonStyleRow.setId(R.id.button_style);
        mAdapter.addView(buttonStyleRow, true);

        buttonColorRow = RowViews.createColorPreviewRow(getActivity(), R.string.button_color);
        buttonColorRow.setId(R.id.button_color);
        mAdapter.addView(buttonColorRow, true);
        tv = (TextView) buttonColorRow.findViewById(R.id.lyt_preview);
        tv.setBackgroundColor(mModel.buttonColor);

        buttonTextColorRow = RowViews.createColorPreviewRow(getActivity(), R.string.button_text_color);
        buttonTextColorRow.setId(R.id.button_text_color);
        mAdapter.addView(buttonTextColorRow, true);
        tv = (TextView) buttonTextColorRow.findViewById(R.id.lyt_preview);
        tv.setBackgroundColor(mModel.buttonTextColor);

        // The trailing spacer, footer and big spacer close the list and do not respond to clicks.
        mAdapter.addView(RowViews.createSpaceRow(getActivity()));
        View footer = RowViews.createFooterView(getActivity(), R.string.popup_editor_footer);
        mAdapter.addView(footer);

        View lastRow = RowViews.createBigSpaceRow(getActivity());
        mAdapter.addView(lastRow);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        // Only checked when assertions are enabled; otherwise a missing action bar fails on the
        // next line.
        assert ab != null;
        ab.setSubtitle(R.string.popup_editor);

        // A fresh start loads the row from the provider and builds the list once loading ends; a
        // recreated fragment already has its model from onCreate and builds the list at once.
        if (savedInstanceState == null) {
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            buildPreviewViews();
            setListAdapter(mAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model is saved so a configuration change keeps unsaved edits instead of reloading
        // the row.
        saveSettings(outState);
    }

    /**
     * Keys here must match those read in restoreSettings; the boolean is stored as 1 or 0.
     */
    private void saveSettings(Bundle outState) {
        outState.putString("mDesc", mModel.description);
        outState.putInt("mBgTransparency", mModel.bgTransparency);
        outState.putString("mBgFile", mModel.bgFile);
        outState.putInt("mBgFileType", mModel.bgFileType);
        outState.putInt("mRoundedCorners", mModel.roundedCorners ? 1 : 0);
        outState.putInt("mDividerColor", mModel.dividerColor);
        outState.putInt("mTitleTextColor", mModel.titleTextColor);
        outState.putInt("mTitleTextSize", mModel.titleTextSize);
        outState.putInt("mSubjectTextColor", mModel.subjectTextColor);
        outState.putInt("mSubjectTextSize", mModel.subjectTextSize);
        outState.putInt("mMessageTextColor", mModel.messageTextColor);
        outState.putInt("mMessageTextSize", mModel.messageTextSize);
        outState.putInt("mButtonTextColor", mModel.buttonTextColor);
        outState.putInt("mButtonColor", mModel.buttonColor);
        outState.putInt("mButtonRowStyle", mModel.buttonRowStyle);
        outState.putInt("mButtonStyle", mModel.buttonStyle);
    }

    /**
     * A missing int key reads back as 0 and a missing string as null, so saveSettings must write
     * every key that is read here.
     */
    private void restoreSettings(Bundle savedInstanceState) {
        mModel.description = savedInstanceState.getString("mDesc");
        mModel.bgTransparency = savedInstanceState.getInt("mBgTransparency");
        mModel.bgFile = savedInstanceState.getString("mBgFile");
        mModel.bgFileType = savedInstanceState.getInt("mBgFileType");
        // Only the value 1 counts as rounded, matching how saveSettings encodes the flag.
        mModel.roundedCorners = savedInstanceState.getInt("mRoundedCorners") == 1;
        mModel.dividerColor = savedInstanceState.getInt("mDividerColor");
        mModel.titleTextColor = savedInstanceState.getInt("mTitleTextColor");
        mModel.titleTextSize = savedInstanceState.getInt("mTitleTextSize");
        mModel.subjectTextColor = savedInstanceState.getInt("mSubjectTextColor");
        mModel.subjectTextSize = savedInstanceState.getInt("mSubjectTextSize");
        mModel.messageTextColor = savedInstanceState.getInt("mMessageTextColor");
        mModel.messageTextSize = savedInstanceState.getInt("mMessageTextSize");
        mModel.buttonTextColor = savedInstanceState.getInt("mButtonTextColor");
        mModel.buttonColor = savedInstanceState.getInt("mButtonColor");
        mModel.buttonRowStyle = savedInstanceState.getInt("mButtonRowStyle");
        mModel.buttonStyle = savedInstanceState.getInt("mButtonStyle");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_popup_editor, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button finishes the activity without writing, so edits in the model are
        // discarded.
        if (itemId == android.R.id.home) {
            closeEditor();
            return true;
        }
        // Save writes the model and also closes the editor.
        if (itemId == R.id.menu_save) {
            saveToDatabase();
            return true;
        }
        // Preview shows the current model, including edits not yet saved.
        if (itemId == R.id.menu_preview) {
            showPreview();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void closeEditor() {
        // Ends the hosting activity, which removes this fragment along with it.
        getActivity().finish();
    }

    /**
     * Writes the edited popup settings to the popup row and closes the editor.
     */
    private void saveToDatabase() {
        Log.i(TAG, "");
        final Context context = getActivity();

        ContentResolver resolver = context.getContentResolver();
        // Column names come from buildContentValues, which mirrors loadSettingsFromCursor column
        // for column.
        ContentValues values = buildContentValues();

        // Updates only the row whose _id equals mLabelId; n is the number of rows changed.
        int n = resolver.update(MailProvider.popupUri, values, "_id=?", new String[]{mLabelId});
        // Anything other than exactly one changed row is logged together with the values that were
        // sent.
        if (n != 1) {
            Log.i(TAG, "error: " + values);
        }

        // The activity finishes whether or not the update matched a row, so a failed save shows
        // only in the log.
        getActivity().finish();
    }

    /**
     * Shows a sample popup with the current settings and sample sender, subject and message texts.
     */
    private void showPreview() {
        Log.i(TAG, "");

        // The model is passed directly, so the preview reflects every change made in this session.
        AppHelper.showPopupModel(getActivity(), mModel, getString(R.string.popup_editor_sample_sender),
                getString(R.string.popup_editor_sample_subject), getString(R.string.popup_editor_sample_message));
    }

    /**
     * currentOpacity is the inverted model value, in the range 0 to 255, used as the slider's
     * starting position.
     */
    private void showSliderDialog(int currentOpacity, SliderDialog.SliderListener listener) {
        dismissDialogs();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = SliderDialog.newInstance(listener);
        try {
            Bundle args = new Bundle();
            // The dialog receives its start value, its maximum of 255 and its title through these
            // argument keys.
            args.putInt("Slider", currentOpacity);
            args.putInt("totalProgress", 255);
            String dialogTitle = getString(R.string.background_transparency);
            args.putString("title", dialogTitle);
            // Arguments are set before show so the dialog has them when it is created.
            dialog.setArguments(args);

            // Shown under DIALOG_TAG so restoreDialogListeners can find and rewire it after
            // recreation.
            dialog.show(transaction, DIALOG_TAG);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * fragmentTag names which text size the dialog edits; it must be one of the tags
     * restoreDialogListeners checks.
     */
    private void showSizeDialog(String fragmentTag, FontSizeDialog.OnFontSizeSelectedListener listener) {
        dismissDialogs();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = FontSizeDialog.newInstance(listener);
        try {
            // Exceptions from showing are logged rather than thrown, leaving the editor usable.
            dialog.show(transaction, fragmentTag);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Each dismissal sits in its own try block, so a failure closing one dialog still lets the
     * other close and the caller carry on opening the next editor.
     */
    private void dismissDialogs() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (colorPickerDialog != null) {
                colorPickerDialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Log.i(TAG, "onCreateLoader: Loading");
        // Queries the popup table for the single row whose _id equals mLabelId, returning all
        // columns.
        return new CursorLoader(getActivity(), MailProvider.popupUri, null, "_id=?", new String[]{mLabelId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        Log.i(TAG, "onLoadFinished(): Finishing");
        // The cursor is kept in the field because loadSettingsFromCursor reads it from there.
        mCursor = cursor;
        // Moves to the row matched by _id before any column is read.
        mCursor.moveToFirst();
        loadSettingsFromCursor();
        // The model is filled first, then the rows are built from it and attached as the list's
        // adapter.
        buildPreviewViews();
        setListAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        Log.i(TAG, "onLoadFinished(): reset");
        // The reference is dropped so the cursor the loader releases is not read again.
        mCursor = null;
    }

    /**
     * Copies each column into the model; title settings come from the sender_* columns, the
     * divider from separator_color and rounded corners from corners, where only 1 means true.
     */
    private void loadSettingsFromCursor() {
        Cursor cursor = mCursor;
        mModel.description = cursor.getString(cursor.getColumnIndex("desc"));
        mModel.bgTransparency = cursor.getInt(cursor.getColumnIndex("bg_transparency"));
        mModel.bgFile = cursor.getString(cursor.getColumnIndex("bg_file"));
        mModel.bgFileType = cursor.getInt(cursor.getColumnIndex("bg_file_type"));
        mModel.roundedCorners = cursor.getInt(cursor.getColumnIndex("corners")) == 1;
        mModel.dividerColor = cursor.getInt(cursor.getColumnIndex("separator_color"));
        mModel.titleTextColor = cursor.getInt(cursor.getColumnIndex("sender_text_color"));
        mModel.titleTextSize = cursor.getInt(cursor.getColumnIndex("sender_text_size"));
        mModel.subjectTextColor = cursor.getInt(cursor.getColumnIndex("subject_text_color"));
        mModel.subjectTextSize = cursor.getInt(cursor.getColumnIndex("subject_text_size"));
        mModel.messageTextColor = cursor.getInt(cursor.getColumnIndex("message_text_color"));
        mModel.messageTextSize = cursor.getInt(cursor.getColumnIndex("message_text_size"));
        mModel.buttonTextColor = cursor.getInt(cursor.getColumnIndex("button_text_color"));
        mModel.buttonColor = cursor.getInt(cursor.getColumnIndex("button_color"));
        mModel.buttonRowStyle = cursor.getInt(cursor.getColumnIndex("button_row_style"));
        mModel.buttonStyle = cursor.getInt(cursor.getColumnIndex("button_style"));
    }

    /**
     * Mirrors loadSettingsFromCursor column for column, so adding a setting means changing both
     * and the Bundle methods as well.
     */
    private ContentValues buildContentValues() {
        ContentValues values = new ContentValues();
        values.put("desc", mModel.description);
        values.put("bg_transparency", mModel.bgTransparency);
        values.put("bg_file", mModel.bgFile);
        values.put("bg_file_type", mModel.bgFileType);
        // Stored as 1 or 0 so it reads back through the same == 1 test used on load.
        values.put("corners", mModel.roundedCorners ? 1 : 0);
        values.put("separator_color", mModel.dividerColor);
        values.put("sender_text_color", mModel.titleTextColor);
        values.put("sender_text_size", mModel.titleTextSize);
        values.put("subject_text_color", mModel.subjectTextColor);
        values.put("subject_text_size", mModel.subjectTextSize);
        values.put("message_text_color", mModel.messageTextColor);
        values.put("message_text_size", mModel.messageTextSize);
        values.put("button_text_color", mModel.buttonTextColor);
        values.put("button_color", mModel.buttonColor);
        values.put("button_row_style", mModel.buttonRowStyle);
        values.put("button_style", mModel.buttonStyle);
        return values;
    }

    /**
     * The transaction built here is committed by show, not by this method.
     */
    @SuppressLint("CommitTransaction")
    private void showButtonStyleDialog(CommandStyleDialog.Listener listener) {
        dismissDialogs();
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        dialog = CommandStyleDialog.newInstance(listener);
        try {
            // The tag matches the one restoreDialogListeners uses to reattach the button style
            // listener.
            dialog.show(transaction, "TAG_DIALOG_button_style");
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Receives the slider's opacity level and stores its inverse, keeping the model in the same
     * form the cursor supplied.
     */
    private class TransparencyListener implements SliderDialog.SliderListener {
        @Override
        public void onValueSelected(DialogFragment dialog, int level) {
            // For example a chosen level of 191 stores 255 - 191 = 64.
            mModel.bgTransparency = (255 - level);

            TextView percentView = (TextView) transparencyRow.findViewById(R.id.txt_preview);
            // The percent is taken from the level directly; level 191 gives 19100 / 255 = 74 under
            // integer division, matching what buildPreviewViews shows.
            int percentage = (level * 100 / 255);
            percentView.setText(String.format(getString(R.string.x_percent), percentage));
            dialog.dismiss();
            // Clearing the fragment's field keeps dismissDialogs from dismissing a dialog that is
            // already gone.
            PopupEditorFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            // Cancelling leaves the model untouched and only closes the dialog.
            PopupEditorFragment.this.dialog = null;
        }
    }

    /**
     * Writes the chosen size to the title settings and updates the title size row; the subject and
     * message listeners below do the same for their own rows.
     */
    class TitleSizeListener implements FontSizeDialog.OnFontSizeSelectedListener {
        @Override
        public void onFontSizeSelected(DialogFragment dialog, int fontSize) {
            mModel.titleTextSize = fontSize;
            TextView percentView = (TextView) titleTextSizeRow.findViewById(R.id.txt_preview);
            // Turns the size value into the string resource that names it, the same mapping used
            // when the row is first built.
            final int stringId = MailProvider.Backgrounds.FontSize.getFontSizeResource(fontSize);
            percentView.setText(stringId);
            dialog.dismiss();
            // Clearing the field keeps dismissDialogs from dismissing this dialog a second time.
            PopupEditorFragment.this.dialog = null;
        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            // Cancelling changes nothing in the model.
            PopupEditorFragment.this.dialog = null;
        }
    }

    class SubjectSizeListener implements FontSizeDialog.OnFontSizeSelectedListener {
        @Override
        public void onFontSizeSelected(DialogFragment dialog, int fontSize) {

            // Only the subject size changes; the row text follows the same size-to-resource
            // mapping.
            mModel.subjectTextSize = fontSize;
            TextView percentView = (TextView) subjectTextSizeRow.findViewById(R.id.txt_preview);
            final int stringId = MailProvider.Backgrounds.FontSize.getFontSizeResource(fontSize);
            percentView.setText(stringId);
            dialog.dismiss();
            PopupEditorFragment.this.dialog = null;

        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            // Cancelling changes nothing in the model.
            PopupEditorFragment.this.dialog = null;
        }
    }

    class MessageSizeListener implements FontSizeDialog.OnFontSizeSelectedListener {
        @Override
        public void onFontSizeSelected(DialogFragment dialog, int fontSize) {

            // Only the message size changes; the row text follows the same size-to-resource
            // mapping.
            mModel.messageTextSize = fontSize;
            TextView percentView = (TextView) messageTextSizeRow.findViewById(R.id.txt_preview);
            final int stringId = MailProvider.Backgrounds.FontSize.getFontSizeResource(fontSize);
            percentView.setText(stringId);
            dialog.dismiss();
            PopupEditorFragment.this.dialog = null;

        }

        @Override
        public void onCancelled(DialogFragment dialog) {
            dialog.dismiss();
            // Cancelling changes nothing in the model.
            PopupEditorFragment.this.dialog = null;
        }
    }

    class ButtonRowStyleListener implements ButtonStyleDialog.Listener {

        @Override
        public void onSelect(DialogFragment dialog, int style) {
            // Stores the layout style and shows its resource name in the button row style row.
            mModel.buttonRowStyle = style;
            TextView percentView = (TextView) buttonRowStyleRow.findViewById(R.id.txt_preview);
            percentView.setText(MailProvider.Backgrounds.LayoutStyle.getLayoutStyleResource(style));
            dialog.dismiss();
            // The field is cleared after dismissal so later editors do not try to close this
            // dialog again.
            PopupEditorFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            // Cancelling leaves the stored layout style as it was.
            PopupEditorFragment.this.dialog = null;
        }
    }

    class ButtonStyleListener implements CommandStyleDialog.Listener {

        @Override
        public void onSelect(DialogFragment dialog, int style) {
            // The new style is stored before the toast and the row update, so it is kept even if
            // the toast cannot be shown.
            mModel.buttonStyle = style;
            // Style 2 drops the left command button.
            if (style == 2) {
                // The toast appears on each selection of style 2, even when that style was already
                // set.
                IntentHelper.showToast(getActivity(), "Removing left command", Toast.LENGTH_LONG);
            }
            TextView percentView = (TextView) buttonStyleRow.findViewById(R.id.txt_preview);
            // Shows the chosen style's resource name in the button style row.
            percentView.setText(MailProvider.Backgrounds.PopupStyle.getPopupStyleResource(style));
            dialog.dismiss();
            PopupEditorFragment.this.dialog = null;
        }

        @Override
        public void onCancel(DialogFragment dialog) {
            dialog.dismiss();
            // Cancelling leaves the stored style as it was.
            PopupEditorFragment.this.dialog = null;
        }
    }

    /**
     * Plain holder for one popup's settings, passed to the preview and to the persistence methods;
     * its fields map onto the Bundle keys and provider columns used above.
     */
    public static class PopupSettings implements Parcelable {
        public String description;
        /**
         * Stored as the inverse of the opacity shown to the user: 0 to 255, with the slider
         * showing 255 minus this value.
         */
        public int bgTransparency;
        public String bgFile;
        public int bgFileType;
        public boolean roundedCorners;
        public int dividerColor;
        public int titleTextColor;
        /**
         * Size and style fields hold provider-defined values that the MailProvider lookups turn
         * into display strings.
         */
        public int titleTextSize;
        public int subjectTextColor;
        public int subjectTextSize;
        public int messageTextColor;
        public int messageTextSize;
        public int buttonColor;
        public int buttonTextColor;

        public int buttonRowStyle;
        public int buttonStyle;

        /**
         * Required by the Parcelable contract so parcels can rebuild instances through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<PopupSettings> CREATOR
                = new Parcelable.Creator<PopupSettings>() {
            public PopupSettings createFromParcel(Parcel in) {
                return new PopupSettings(in);
            }

            public PopupSettings[] newArray(int size) {
                return new PopupSettings[size];
            }
        };

        @Override
        public int describeContents() {
            return PopupSettings.class.hashCode();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written in a fixed order that the Parcel constructor must read back in
            // exactly the same order; buttonColor comes before buttonTextColor in both.
            out.writeString(description);
            out.writeInt(bgTransparency);
            out.writeString(bgFile);
            out.writeInt(bgFileType);
            // The boolean travels as 1 or 0, decoded by the == 1 test in the constructor.
            out.writeInt(roundedCorners ? 1 : 0);
            out.writeInt(dividerColor);
            out.writeInt(titleTextColor);
            out.writeInt(titleTextSize);
            out.writeInt(subjectTextColor);
            out.writeInt(subjectTextSize);
            out.writeInt(messageTextColor);
            out.writeInt(messageTextSize);
            out.writeInt(buttonColor);
            out.writeInt(buttonTextColor);
            out.writeInt(buttonRowStyle);
            out.writeInt(buttonStyle);
        }

        /**
         * Reads fields in the same order writeToParcel wrote them; reordering either side would
         * shift every value after the change.
         */
        public PopupSettings(Parcel in) {
            description = in.readString();
            bgTransparency = in.readInt();
            bgFile = in.readString();
            bgFileType = in.readInt();
            roundedCorners = in.readInt() == 1;
            dividerColor = in.readInt();
            titleTextColor = in.readInt();
            titleTextSize = in.readInt();
            subjectTextColor = in.readInt();
            subjectTextSize = in.readInt();
            messageTextColor = in.readInt();
            messageTextSize = in.readInt();
            buttonColor = in.readInt();
            buttonTextColor = in.readInt();
            buttonRowStyle = in.readInt();
            buttonStyle = in.readInt();
        }

        /**
         * Leaves every field at its Java default until the cursor, the Bundle or a parcel fills
         * it.
         */
        public PopupSettings() {
        }
    }

}

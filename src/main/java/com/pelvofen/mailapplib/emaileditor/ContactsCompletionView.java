package com.pelvofen.mailapplib.emaileditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelvofen.mailapplib.model.Contact;
import com.tokenautocomplete.TokenCompleteTextView;

/**
 * Recipient field of the email composer: completes contacts and shows each one as a token.
 */
public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForObject(Contact contact) {
        TextView view = new TextView(getContext());
        view.setText(contact.getName());
        return view;
    }

    @Override
    protected Contact defaultObject(String completionText) {
        // typed text that matches no contact is taken as the address itself
        return new Contact(completionText, completionText);
    }
}

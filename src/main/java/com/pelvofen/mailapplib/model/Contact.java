package com.pelvofen.mailapplib.model;

import java.io.Serializable;

/**
 * A recipient of the email composer: a name and an e-mail address.
 */
public class Contact implements Serializable {

    private final String name;
    private final String email;

    public Contact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return name + " <" + email + ">";
    }
}

package com.pelvofen.mailapplib.ews;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

/**
 * Gives the HTTP client the NTLM authentication that Exchange servers ask for.
 */
public class NtlmAuthScheme implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme();
    }
}

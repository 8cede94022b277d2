// Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken), which no registry
// serves here. There is no Facebook sign-in: a login signs in one local account, whose id, name
// and e-mail are in account.properties beside this class on the class path, and its token
// carries them to the Graph requests made with it.
package com.facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** The token of a Facebook login. */
public final class AccessToken {

    /**
     * Holds only the account's id, name and e-mail, whereas the SDK's AccessToken also carries the
     * token string Facebook issued and its expiry.
     */
    final String userId;
    final String name;
    final String email;

    private AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    /** Signs the local account in: its token, from account.properties. */
    public static AccessToken logInLocalAccount() throws IOException {
        InputStream in = AccessToken.class.getResourceAsStream("account.properties");
        if (in == null) {
            throw new FileNotFoundException("account.properties");
        }
        Properties account = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            account.load(reader);
        }
        return new AccessToken(account.getProperty("id"), account.getProperty("name"), account.getProperty("email"));
    }
}

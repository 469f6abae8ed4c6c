/* Stand-in for aSmack's SASL exception (see SmackAndroid): an IOException, as in javax.security.sasl. */
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {

    public SaslException(String message) {
        super(message);
    }
}

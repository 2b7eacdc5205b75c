// Stand-in for Login with Amazon (com.amazon.identity.auth.device.api.authorization): a data scope a
// sign-in asks for, such as "profile" or "postal_code".
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}

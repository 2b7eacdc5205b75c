// Stand-in for the Facebook SDK (com.facebook): the callback manager a dialog registers with.
// The stand-in dialogs answer in place, so there is no activity result to route.
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}

/*
 * Lazily creates one shared UserInteractorImpl on the first call and returns that same instance on
 * every later call.
 */
package com.quatanix.interactor;

import com.quatanix.interactor.impl.UserInteractorImpl;

public class InteractorFactory {
    private static UserInteractor userInteractor;

    public static UserInteractor createUserInteractor() {
        if (userInteractor == null) userInteractor = new UserInteractorImpl();
        return userInteractor;
    }

}

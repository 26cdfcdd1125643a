package cz.alrino.android.tvprogram.api;

import cz.alrino.android.smartexecutor.exception.NotLoggedInException;
import cz.alrino.android.tvprogram.core.Config;

import eu.inmite.android.fw.SL;

/**
 * Base class for Requests that require user account.
 * User account is checked before execution and a {@link NotLoggedInException} is thrown when not signed in.
 */
public abstract class SignInBaseRequest<T, P> extends ProjectBaseRequest<T, P> {
    /**
     * Only the Config login token counts as signed in; a Google token alone fails this check.
     * Returns null when the check passes.
     */
    @Override
    protected T onExecute() throws Exception {
        Config config = SL.get(Config.class);
        if (config.getLoginToken().isEmpty()) {
            throw new NotLoggedInException();
        }
        return null;
    }
}

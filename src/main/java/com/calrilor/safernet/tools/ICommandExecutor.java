package com.calrilor.safernet.tools;

import android.content.Context;

import com.calrilor.safernet.SafernetCommandExecutorService;

/**
 * Sends commands to SafernetCommandExecutorService. createIfNotExist must answer before execute
 * is called.
 */
public interface ICommandExecutor {

    /**
     * Starts the service when it is not running, then answers onSuccess(true), or onFailure when
     * the service cannot be started.
     */
    void createIfNotExist(Context ctx, IResponseHandler<Boolean> rh);

    /**
     * args is not used by any command.
     */
    void execute(SafernetCommandExecutorService.CommandType type, Object args);
}

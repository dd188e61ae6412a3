package com.garbevan.ui.controller;

import com.garbevan.devel.PNLog;
import com.garbevan.ui.NativeRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base of the native request controllers: garbevan://Name/action runs NameController.action().
 */
public abstract class NativeController {

    public NativeRequest request;

    /**
     * The callback is performed here unless the action called waitForServerResponse(); an unknown
     * name or action answers an error, and so does an action that throws, after logging it.
     */
    public static void dispatch(NativeRequest request) {
        Method method;
        NativeController controller;
        try {
            Class<?> type = Class.forName("com.garbevan.ui.controller." + request.getName() + "Controller");
            method = type.getMethod(request.getAction());
            controller = (NativeController) type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            request.setAsError("Unknown request: " + request.getName() + "/" + request.getAction());
            request.performCallback();
            return;
        }
        controller.request = request;
        try {
            method.invoke(controller);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            PNLog.e(request.getName() + "/" + request.getAction() + " failed: " + cause);
            request.setAsError(String.valueOf(cause));
            request.performCallback();
            return;
        }
        if (!request.isWaitingForServerResponse()) {
            request.performCallback();
        }
    }
}

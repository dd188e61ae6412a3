package com.garbevan.ui.controller;

import com.garbevan.ui.NativeRequest;

import java.lang.reflect.Method;

/**
 * Base of the native request controllers: garbevan://Name/action runs NameController.action().
 */
public abstract class NativeController {

    public NativeRequest request;

    /**
     * The callback is performed here unless the action called waitForServerResponse(); an unknown
     * name or action answers an error.
     */
    public static void dispatch(NativeRequest request) {
        try {
            Class<?> type = Class.forName("com.garbevan.ui.controller." + request.getName() + "Controller");
            Method method = type.getMethod(request.getAction());
            NativeController controller = (NativeController) type.getDeclaredConstructor().newInstance();
            controller.request = request;
            method.invoke(controller);
        } catch (Exception e) {
            request.setAsError("Unknown request: " + request.getName() + "/" + request.getAction());
            request.performCallback();
            return;
        }
        if (!request.isWaitingForServerResponse()) {
            request.performCallback();
        }
    }
}

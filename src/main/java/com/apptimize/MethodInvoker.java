/*
 * Contract for invoking a reflected method on an instance with trigger data.
 */
package com.apptimize;

import java.lang.reflect.Method;

interface MethodInvoker {
    Object invoke(Method callbackMethod, Object instance, Object actionTriggerData);
}

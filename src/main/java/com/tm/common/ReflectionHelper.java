/*
 * Finds methods declared on a given class by name and calls them through reflection. Names whose
 * lookup failed are kept in missingMethods, so later lookups skip the search and return null at
 * once. invoke returns a new plain Object when lookup or the call fails.
 */
package com.tm.common;

import com.tm.config.TMCoreMediator;

import java.lang.reflect.Method;
import java.util.HashSet;

public class ReflectionHelper {

  private final String TAG = "NP.Reflection";

  private Class targetClass;
  private Object target;
  private final HashSet<String> missingMethods = new HashSet<>();

  public ReflectionHelper(final Object target, final Class targetClass) {
    this.target = target;
    this.targetClass = targetClass;
  }

  public Object getTarget() {
    return target;
  }

  public Method findMethod(final String methodName, final Class... params) {

    Method method = null;

    // The set is keyed by name only, so one failed parameter list blocks that name for any other
    // parameters.
    if (!missingMethods.contains(methodName)) {

      try {
        // getDeclaredMethod sees only methods declared on targetClass itself, not inherited ones.
        method = targetClass.getDeclaredMethod(methodName, params);
        Logger.logInfo(TAG, "method >>" + methodName + "<< available");
      } catch (NoSuchMethodException e) {
        missingMethods.add(methodName);
        Logger.logInfo(TAG, "getMethod() failed with method name: " + methodName);
        Logger.logInfo(TAG, e.toString());
      }
    } else {
      Logger.logInfo(TAG, "HashSet for NoSuchMethodException contains method name: " + methodName);
    }

    return method;
  }

  /**
   * Calls a no-argument method on the given receiver; the stored target is not used here.
   */
  public Object invoke(final String methodName, final Object receiver) {
    return invokeSafely(methodName, new Class[0], receiver);
  }

  private Object invokeSafely(final String methodName, final Class[] signature, final Object receiver) {
    try {
      final Method method = findMethod(methodName, signature);
      if (null != method) {
        method.setAccessible(true);
        return method.invoke(receiver);
      }
    } catch (final Exception e) {
      TMCoreMediator.reportException(e);
    }
    return new Object();
  }
}

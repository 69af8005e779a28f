/*
 * Builds an HttpModel from a fully qualified class name through its no-argument constructor,
 * returning null when the class is missing or cannot be instantiated.
 */
package com.quariria.customer.model;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

/**
 * 请求模型工厂类
 */
public class ModelFactory {

    public static HttpModel create(String model) {
        try {
            return (HttpModel) Class.forName(model).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            ThrowableExtension.printStackTrace(e);
        }
        return null;
    }

}

/*
 * Marks a field with the parameter name it maps to in an interface, readable at runtime.
 */
package kd.fi.gl.formplugin.voucher.crosscheck;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiMapping {
    /**
     * 接口中对应的参数名
     */
    String value();
}

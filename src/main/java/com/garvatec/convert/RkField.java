package com.garvatec.convert;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Where a field sits in a packet: length bytes from byte position. A bit field (bitLength > 0)
 * is bitLength bits from bit bitPosition (bit 0 = lowest) of that length-byte value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RkField {

    int position();

    int length();

    int bitPosition() default 0;

    int bitLength() default 0;
}

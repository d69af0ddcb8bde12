package com.fenterio.commerce.datatype.util;

import java.util.Arrays;
import java.util.Comparator;

public final class ObjectHelper {

    /**
     * Private constructor for purely static class.
     */
    private ObjectHelper() {

        // do nothing
    }

    /**
     * Check if two objects are equal and extends the equals() method with deep comparison for arrays (if both are arrays).
     *
     * @param a the first object, may be null
     * @param b the second object, may be null
     * @return true if both are null or they return true for equals(), or both are same arrays
     */
    public static boolean deepEquals(final Object a, final Object b) {
        // Arrays are compared by content only when both have the same component kind. An int[] and
        // a long[] holding the same numbers are unequal, as are an Object[] and any primitive
        // array.
        if (a != null && b != null) {
            if (a instanceof Object[]) {
                if (b instanceof Object[]) {
                    // Covers String[] and arrays of arrays too; deepEquals also descends into
                    // nested primitive arrays.
                    return Arrays.deepEquals((Object[]) a, (Object[]) b);
                }
                return false;
            }
            if (a instanceof boolean[]) {
                if (b instanceof boolean[]) {
                    return Arrays.equals((boolean[]) a, (boolean[]) b);
                }
                return false;
            }
            if (a instanceof byte[]) {
                if (b instanceof byte[]) {
                    return Arrays.equals((byte[]) a, (byte[]) b);
                }
                return false;
            }
            if (a instanceof char[]) {
                if (b instanceof char[]) {
                    return Arrays.equals((char[]) a, (char[]) b);
                }
                return false;
            }
            if (a instanceof double[]) {
                if (b instanceof double[]) {
                    // Compares as Double.equals does, so NaN equals NaN but 0.0 differs from -0.0.
                    // The float branch follows the same rule.
                    return Arrays.equals((double[]) a, (double[]) b);
                }
                return false;
            }
            if (a instanceof float[]) {
                if (b instanceof float[]) {
                    return Arrays.equals((float[]) a, (float[]) b);
                }
                return false;
            }
            if (a instanceof int[]) {
                if (b instanceof int[]) {
                    return Arrays.equals((int[]) a, (int[]) b);
                }
                return false;
            }
            if (a instanceof long[]) {
                if (b instanceof long[]) {
                    return Arrays.equals((long[]) a, (long[]) b);
                }
                return false;
            }
            if (a instanceof short[]) {
                if (b instanceof short[]) {
                    return Arrays.equals((short[]) a, (short[]) b);
                }
                return false;
            }
            // Non-arrays use a's equals, so an asymmetric equals makes the result depend on
            // argument order.
            return a.equals(b);
        }
        // Reached when at least one side is null; true only when both are.
        return a == b;
    }

    /**
     * Null-safe equality check.
     *
     * @param original the first object, may be null
     * @param desired the second object, may be null
     * @return true if both are null or original.equals(desired) is true
     */
    public static boolean nullSafeEquals(final Object original, final Object desired) {
        if(original == null){
          return desired == null ? true : false;
        } else {
          // Arrays here are compared by identity, not content; use deepEquals for those.
          return original.equals(desired);
        }
    }

    /**
     * Helper method for generating a hash code for a set of values.
     *
     * @param values the values to generate a hash code for
     * @return the hash code
     */
    public static int hashOf(final Object... values) {
        // Nulls count as 0 and array elements hash by identity. Example: hashOf("a") is 31 + 97 =
        // 128, while hashOfOne("a") is 97, so the two are not interchangeable.
        return Arrays.hashCode(values);
    }

    /**
     * Helper method for generating a hash code for a single value, when the value can be {@code null}.
     *
     * @param value the value to generate a hash code for
     * @return the hash code, 0 for {@code null}
     */
    public static int hashOfOne(final Object value) {
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Checks that the specified object reference is not {@code null}.
     *
     * @param obj the object reference to check for nullity
     * @param <T> the type of the reference
     * @return {@code obj} if not {@code null}
     * @throws NullPointerException if {@code obj} is {@code null}
     */
    public static <T> T requireNonNull(final T obj) {
        if (null == obj) {
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * The message may itself be null, giving an exception without a message.
     */
    public static <T> T requireNonNullWithMessage(final T obj, final String messageIfIsNull) {
        if (null == obj) {
            throw new NullPointerException(messageIfIsNull);
        }
        return obj;
    }

    public static <T> int compare(final T a, final T b, final Comparator<? super T> cmp) {
        // The same reference, including both null, returns 0 without calling cmp; otherwise cmp
        // must cope with nulls itself.
        if (a == b) {
            return 0;
        } else {
            return cmp.compare(a, b);
        }
    }

    /**
     * toStringOrNull
     * @param obj the object reference to check for nullity
     * @return the object's string form, or "null" if the reference is {@code null}
     */
    public static String toStringOrNull(final Object obj) {
        return (null == obj) ? "null" : obj.toString();
    }

    /**
     * toStringOrDefault
     * @param obj the object reference to check for nullity
     * @param valueIfNull the value to return if this object reference is {@code null}
     * @return String
     */
    public static String toStringOrDefault(final Object obj, final String valueIfNull) {
        return (null == obj) ? valueIfNull : obj.toString();
    }

}

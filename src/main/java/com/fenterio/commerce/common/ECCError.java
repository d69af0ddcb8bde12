/*
 * Abstract error that forms a tree, where each error holds a list of nested errors and reports
 * codes and descriptions for the whole tree. One translator, shared by every instance, supplies
 * the localized text, so setTranslator must run before descriptions are wanted. Until it does,
 * getLocalizedDescription returns null. Equality and hashing depend only on the concrete class and
 * the display code; nested errors are ignored.
 */
package com.fenterio.commerce.common;

import java.util.ArrayList;
import java.util.List;

public abstract class ECCError {

    private static ECCErrorTranslator translator = null;

    public static void setTranslator(ECCErrorTranslator theTranslator) {
        translator = theTranslator;
    }

    private List<ECCError> nestedErrors = new ArrayList<ECCError>();

    public abstract String getDisplayCode();

    public String getErrorMessage() { return null; }

    /**
     * Builds the code depth first, each nested code after a dot; e.g. "A" holding "B" (which holds
     * "C") and then "D" gives "A.B.C.D".
     */
    public String getFullDisplayCode() {
        StringBuilder ret = new StringBuilder();
        ret.append(getDisplayCode());

        for (ECCError nestedError : nestedErrors) {
            ret.append(".");
            ret.append(nestedError.getFullDisplayCode());
        }
        return ret.toString();
    }

    public String getLocalizedDescription() {
        if (translator != null) {
            return translator.translateError(this);
        }
        else { return null; }
    }

    /**
     * With no translator set, the localized part formats as "null".
     */
    public String getDescription(String controlLabel) {
        return (String.format("%s ECCError??? %s", controlLabel, getLocalizedDescription()));
    }

    public abstract String getDebugDescription();

    public List<ECCError> getNestedErrors()
    {
        return nestedErrors;
    }

    public void addNestedError(ECCError error) {
        nestedErrors.add(error);
    }

    public void addNestedErrors(List<ECCError> errors) {
        if (errors != null) { nestedErrors.addAll(errors); }
    }

    /**
     * When the classes match, the display codes alone decide the result and nested errors are not
     * searched; otherwise every nested subtree is tried.
     */
    public boolean contains(ECCError theError) {

        if (theError.getClass().equals(this.getClass())) {
            return theError.getDisplayCode().equals(this.getDisplayCode());
        }

        for (ECCError nestedError : nestedErrors) {
            if (nestedError.contains(theError)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!obj.getClass().equals(this.getClass()))
            return false;
        return ((ECCError) obj).getDisplayCode().equals(this.getDisplayCode());
    }

    @Override
    public int hashCode() {
        // Keeps hashCode consistent with equals, since both use only the display code.
        return getDisplayCode().hashCode();
    }

    @Override
    public String toString() {
        return getDebugDescription();
    }
}

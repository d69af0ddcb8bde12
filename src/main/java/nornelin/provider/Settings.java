package nornelin.provider;

import nornelin.content.ContentResolver;
import nornelin.content.Platform;

/**
 * Contains various classes
 */
public class Settings {

    /**
     * Nested class within Settings. Contains specific security settings.
     */
    public static class Secure {
        /**
         * The set of security settings available.
         */
        public enum SecureSetting {
            /**
             * getString answers only this constant; any other setting returns null there.
             */
            DEVICEID
        }

        /**
         * Static method Secure.getString(contentResolver, secureSetting)
         *
         * This queries contentResolver and returns a value specific to secureSetting
         *
         * @param contentResolver the initialized ContentResolver
         * @param secureSetting the SecureSetting enumeration
         * @return returns either the String value of that secure setting or null
         */
        public static String getString(final ContentResolver contentResolver, final SecureSetting secureSetting){

            // A null resolver or any setting other than DEVICEID yields null, so callers must
            // handle null in both cases.
            if(contentResolver != null && secureSetting == SecureSetting.DEVICEID){
                return contentResolver.getDeviceID();
            } else {
                return null;
            }
        }

        /**
         * Static method Secure.getPlatform(contentResolver);
         *
         * This queries contentResolver and returns the Platform
         *
         * @param contentResolver the initialized ContentResolver
         * @return returns either the Platform or null
         */
        public static Platform getPlatform(final ContentResolver contentResolver){

            // A null resolver gives null rather than throwing.
            if(contentResolver != null){
                return contentResolver.getPlatform();
            } else {
                return null;
            }
        }

        /**
         * Static method Secure.getPlatformVersion(contentResolver);
         *
         * This queries contentResolver and returns String PlatformVersion
         *
         * @param contentResolver the initialized ContentResolver
         * @return returns either the String value of that platform version or null.
         */
        public static String getPlatformVersion(final ContentResolver contentResolver){
            // Same rule as the other getters: a null resolver yields a null version instead of an
            // exception.
            if(contentResolver != null){
                return contentResolver.getPlatformVersion();
            } else {
                return null;
            }
        }
    }
}

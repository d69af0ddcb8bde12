/*
 * Checks the encryption layer that card data goes through. Each test first loads the security
 * library through SecurityProvider.init with an Android helper, and only then encrypts anything.
 * ECCSensitiveData is shown to hold cipher text rather than the plain text, to restore from cipher
 * text plus its salt, and to encrypt again after an edit. SecurityProvider's encrypt and decrypt
 * are shown to need the same salt.
 */
package com.fenterio.commerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurityProviderTest {

    @Before
    public void loadSecurityLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        // A false return fails the test during setup, before any data is encrypted.
        assertTrue(SecurityProvider.init(new AndroidSecIFHelper(app), "commercesecurity"));
    }

    @Test
    public void sensitiveDataKeepsOnlyCipherTextAndGivesThePlainTextBack() {
        ECCSensitiveData data = new ECCSensitiveData("4111111111111111");
        byte[] cipherText = data.getCipherText();
        // The stored bytes must differ from the UTF-8 plain text, so the clear value is not kept
        // as it is.
        assertFalse(Arrays.equals("4111111111111111".getBytes(StandardCharsets.UTF_8), cipherText));
        assertEquals("4111111111111111", data.getData());

        // The stored form (cipher text + salt) is read back as the same value.
        ECCSensitiveData restored = new ECCSensitiveData(cipherText, data.getKeyRandomData());
        // 16 matches the sixteen digits of the original string.
        assertEquals(16, restored.getLength());
        assertEquals("4111111111111111", restored.getData());

        // An edit decrypts, changes and encrypts again under a new salt.
        data.getEditor().append('9');
        assertEquals("41111111111111119", data.getData());

        // The (byte) cast wraps, so 256 becomes 0 and 299 becomes 43; the 300 bytes cover every
        // byte value, zero included.
        byte[] raw = new byte[300];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) i;
        }
        // Separate clones are passed, so the expected array stays as built even if the constructor
        // changes the array it receives.
        assertArrayEquals(raw.clone(), new ECCSensitiveData(raw.clone()).getDataInRawForm());
    }

    @Test
    public void onlyTheSaltThatEncryptedTheDataDecryptsIt() {
        SecurityProvider provider = new SecurityProvider();
        byte[] plain = "track data".getBytes(StandardCharsets.UTF_8);
        byte[] salt = provider.generateSalt();
        // The clone keeps plain unchanged for the comparison below, whatever encrypt does with its
        // argument.
        byte[] cipherText = provider.encrypt(plain.clone(), salt);

        assertArrayEquals(plain, provider.decrypt(cipherText, salt));
        // A second salt from generateSalt must not decrypt the same cipher text back to the plain
        // text.
        assertFalse(Arrays.equals(plain, provider.decrypt(cipherText, provider.generateSalt())));
    }
}

/*
 * Stand-in for the native security library "commercesecurity", which is not available here.
 * It provides the natives of com.fenterio.commerce.SecurityJNI (encryptForTransient,
 * decryptForTransient); EncoderJNI's natives are left out, as nothing calls them.
 *
 * Cipher: the key bytes of any length are hashed with SHA-256 into a 256-bit ChaCha20 key
 * (RFC 8439 block function, zero nonce, counter from 0), and the data is XORed with the key
 * stream. The output has the input's length, and applying the same key again gives the input
 * back, so decrypt(encrypt(p, k), k) == p for any length.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <stdlib.h>

/* ---- SHA-256 (FIPS 180-4) ---- */

static const uint32_t K256[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR32(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const uint8_t *p) {
    uint32_t w[64], a, b, c, d, e, f, g, hh, t1, t2;
    int i;
    for (i = 0; i < 16; i++) {
        w[i] = ((uint32_t)p[4 * i] << 24) | ((uint32_t)p[4 * i + 1] << 16) |
               ((uint32_t)p[4 * i + 2] << 8) | (uint32_t)p[4 * i + 3];
    }
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR32(w[i - 15], 7) ^ ROR32(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR32(w[i - 2], 17) ^ ROR32(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = h[0]; b = h[1]; c = h[2]; d = h[3]; e = h[4]; f = h[5]; g = h[6]; hh = h[7];
    for (i = 0; i < 64; i++) {
        t1 = hh + (ROR32(e, 6) ^ ROR32(e, 11) ^ ROR32(e, 25)) + ((e & f) ^ (~e & g)) + K256[i] + w[i];
        t2 = (ROR32(a, 2) ^ ROR32(a, 13) ^ ROR32(a, 22)) + ((a & b) ^ (a & c) ^ (b & c));
        hh = g; g = f; f = e; e = d + t1; d = c; c = b; b = a; a = t1 + t2;
    }
    h[0] += a; h[1] += b; h[2] += c; h[3] += d; h[4] += e; h[5] += f; h[6] += g; h[7] += hh;
    memset(w, 0, sizeof(w));
}

static void sha256(const uint8_t *data, size_t len, uint8_t out[32]) {
    uint32_t h[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    uint8_t block[64];
    size_t full = len / 64, rest = len % 64, i;
    uint64_t bits = (uint64_t)len * 8;
    for (i = 0; i < full; i++) {
        sha256_block(h, data + 64 * i);
    }
    memset(block, 0, sizeof(block));
    memcpy(block, data + 64 * full, rest);
    block[rest] = 0x80;
    if (rest >= 56) {
        sha256_block(h, block);
        memset(block, 0, sizeof(block));
    }
    for (i = 0; i < 8; i++) {
        block[63 - i] = (uint8_t)(bits >> (8 * i));
    }
    sha256_block(h, block);
    for (i = 0; i < 8; i++) {
        out[4 * i] = (uint8_t)(h[i] >> 24);
        out[4 * i + 1] = (uint8_t)(h[i] >> 16);
        out[4 * i + 2] = (uint8_t)(h[i] >> 8);
        out[4 * i + 3] = (uint8_t)h[i];
    }
    memset(block, 0, sizeof(block));
    memset(h, 0, sizeof(h));
}

/* ---- ChaCha20 (RFC 8439) ---- */

#define ROL32(x, n) (((x) << (n)) | ((x) >> (32 - (n))))
#define QR(a, b, c, d) \
    a += b; d ^= a; d = ROL32(d, 16); \
    c += d; b ^= c; b = ROL32(b, 12); \
    a += b; d ^= a; d = ROL32(d, 8);  \
    c += d; b ^= c; b = ROL32(b, 7)

static uint32_t load32le(const uint8_t *p) {
    return (uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16) | ((uint32_t)p[3] << 24);
}

static void chacha20_block(const uint8_t key[32], uint32_t counter, const uint8_t nonce[12], uint8_t out[64]) {
    uint32_t s[16], x[16];
    int i;
    s[0] = 0x61707865; s[1] = 0x3320646e; s[2] = 0x79622d32; s[3] = 0x6b206574;
    for (i = 0; i < 8; i++) {
        s[4 + i] = load32le(key + 4 * i);
    }
    s[12] = counter;
    s[13] = load32le(nonce);
    s[14] = load32le(nonce + 4);
    s[15] = load32le(nonce + 8);
    memcpy(x, s, sizeof(s));
    for (i = 0; i < 10; i++) {
        QR(x[0], x[4], x[8], x[12]); QR(x[1], x[5], x[9], x[13]);
        QR(x[2], x[6], x[10], x[14]); QR(x[3], x[7], x[11], x[15]);
        QR(x[0], x[5], x[10], x[15]); QR(x[1], x[6], x[11], x[12]);
        QR(x[2], x[7], x[8], x[13]); QR(x[3], x[4], x[9], x[14]);
    }
    for (i = 0; i < 16; i++) {
        uint32_t v = x[i] + s[i];
        out[4 * i] = (uint8_t)v;
        out[4 * i + 1] = (uint8_t)(v >> 8);
        out[4 * i + 2] = (uint8_t)(v >> 16);
        out[4 * i + 3] = (uint8_t)(v >> 24);
    }
    memset(s, 0, sizeof(s));
    memset(x, 0, sizeof(x));
}

/* XORs buf in place with the key stream derived from the key bytes. */
static void transform(uint8_t *buf, size_t len, const uint8_t *keyBytes, size_t keyLen) {
    static const uint8_t nonce[12] = {0};
    uint8_t key[32], stream[64];
    uint32_t counter = 0;
    size_t off = 0, i, n;
    sha256(keyBytes, keyLen, key);
    while (off < len) {
        chacha20_block(key, counter++, nonce, stream);
        n = len - off < 64 ? len - off : 64;
        for (i = 0; i < n; i++) {
            buf[off + i] ^= stream[i];
        }
        off += n;
    }
    memset(key, 0, sizeof(key));
    memset(stream, 0, sizeof(stream));
}

/* ---- JNI ---- */

static jbyteArray apply(JNIEnv *env, jbyteArray data, jbyteArray key) {
    jsize dataLen, keyLen;
    jbyte *buf, *keyBuf;
    jbyteArray result;

    if (data == NULL || key == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) {
            (*env)->ThrowNew(env, npe, data == NULL ? "data" : "key");
        }
        return NULL;
    }
    dataLen = (*env)->GetArrayLength(env, data);
    keyLen = (*env)->GetArrayLength(env, key);

    buf = (jbyte *)malloc(dataLen > 0 ? (size_t)dataLen : 1);
    keyBuf = (jbyte *)malloc(keyLen > 0 ? (size_t)keyLen : 1);
    if (buf == NULL || keyBuf == NULL) {
        free(buf);
        free(keyBuf);
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom != NULL) {
            (*env)->ThrowNew(env, oom, "commercesecurity");
        }
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, dataLen, buf);
    (*env)->GetByteArrayRegion(env, key, 0, keyLen, keyBuf);

    transform((uint8_t *)buf, (size_t)dataLen, (const uint8_t *)keyBuf, (size_t)keyLen);

    result = (*env)->NewByteArray(env, dataLen);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, dataLen, buf);
    }
    /* plaintext and key copies are wiped before they are freed */
    memset(buf, 0, dataLen > 0 ? (size_t)dataLen : 1);
    memset(keyBuf, 0, keyLen > 0 ? (size_t)keyLen : 1);
    free(buf);
    free(keyBuf);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_fenterio_commerce_SecurityJNI_encryptForTransient(JNIEnv *env, jobject self, jbyteArray data, jbyteArray key) {
    (void)self;
    return apply(env, data, key);
}

JNIEXPORT jbyteArray JNICALL
Java_com_fenterio_commerce_SecurityJNI_decryptForTransient(JNIEnv *env, jobject self, jbyteArray data, jbyteArray key) {
    (void)self;
    return apply(env, data, key);
}

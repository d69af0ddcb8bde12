/*
 * Stand-in for the native TLV library "commercetlv", which is not available here. It provides
 * com.fenterio.commerce.TlvDictionaryTranslator.c_translateToString(Object[]): the array holds
 * alternating tag and value Strings, and the result is their BER-TLV encoding written as
 * upper-case hex, one TLV after another in array order.
 *
 * Tags are hex strings ("9F26", "8A", "C0") and are written as they are, upper-cased. A value
 * that is an even-length hex string ("0123AB") stands for the bytes it spells; any other value
 * is text and is encoded as its UTF-8 bytes. The length is BER: one byte below 0x80, otherwise
 * 0x81..0x84 followed by that many length bytes. A pair whose tag or value is null is skipped.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *data;
    size_t len;
    size_t cap;
    int failed;
} Out;

static void out_reserve(Out *o, size_t more) {
    if (o->failed || o->len + more + 1 <= o->cap) {
        return;
    }
    size_t cap = o->cap ? o->cap : 256;
    while (cap < o->len + more + 1) {
        cap *= 2;
    }
    char *p = (char *)realloc(o->data, cap);
    if (p == NULL) {
        o->failed = 1;
        return;
    }
    o->data = p;
    o->cap = cap;
}

static void out_hex_byte(Out *o, unsigned int b) {
    static const char digits[] = "0123456789ABCDEF";
    out_reserve(o, 2);
    if (o->failed) {
        return;
    }
    o->data[o->len++] = digits[(b >> 4) & 0x0F];
    o->data[o->len++] = digits[b & 0x0F];
}

static void out_char(Out *o, char c) {
    out_reserve(o, 1);
    if (!o->failed) {
        o->data[o->len++] = c;
    }
}

static int hex_value(jchar c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

static int is_hex(const jchar *s, jsize n) {
    jsize i;
    if (n % 2 != 0) {
        return 0;
    }
    for (i = 0; i < n; i++) {
        if (hex_value(s[i]) < 0) {
            return 0;
        }
    }
    return 1;
}

/* UTF-16 to UTF-8; writes into buf when it is not NULL and returns the byte count. */
static size_t utf8_encode(const jchar *s, jsize n, uint8_t *buf) {
    size_t len = 0;
    jsize i;
    for (i = 0; i < n; i++) {
        uint32_t cp = s[i];
        if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && s[i + 1] >= 0xDC00 && s[i + 1] <= 0xDFFF) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (s[i + 1] - 0xDC00);
            i++;
        } else if (cp >= 0xD800 && cp <= 0xDFFF) {
            cp = '?'; /* an unpaired surrogate, as String.getBytes(UTF-8) replaces it */
        }
        if (cp < 0x80) {
            if (buf) buf[len] = (uint8_t)cp;
            len += 1;
        } else if (cp < 0x800) {
            if (buf) { buf[len] = (uint8_t)(0xC0 | (cp >> 6)); buf[len + 1] = (uint8_t)(0x80 | (cp & 0x3F)); }
            len += 2;
        } else if (cp < 0x10000) {
            if (buf) {
                buf[len] = (uint8_t)(0xE0 | (cp >> 12));
                buf[len + 1] = (uint8_t)(0x80 | ((cp >> 6) & 0x3F));
                buf[len + 2] = (uint8_t)(0x80 | (cp & 0x3F));
            }
            len += 3;
        } else {
            if (buf) {
                buf[len] = (uint8_t)(0xF0 | (cp >> 18));
                buf[len + 1] = (uint8_t)(0x80 | ((cp >> 12) & 0x3F));
                buf[len + 2] = (uint8_t)(0x80 | ((cp >> 6) & 0x3F));
                buf[len + 3] = (uint8_t)(0x80 | (cp & 0x3F));
            }
            len += 4;
        }
    }
    return len;
}

static void out_ber_length(Out *o, size_t n) {
    int bytes = 0, i;
    size_t t;
    if (n < 0x80) {
        out_hex_byte(o, (unsigned int)n);
        return;
    }
    for (t = n; t > 0; t >>= 8) {
        bytes++;
    }
    out_hex_byte(o, 0x80u | (unsigned int)bytes);
    for (i = bytes - 1; i >= 0; i--) {
        out_hex_byte(o, (unsigned int)((n >> (8 * i)) & 0xFF));
    }
}

static void append_tlv(Out *o, const jchar *tag, jsize tagLen, const jchar *value, jsize valueLen) {
    jsize i;
    for (i = 0; i < tagLen; i++) {
        jchar c = tag[i];
        out_char(o, (char)((c >= 'a' && c <= 'z') ? c - 'a' + 'A' : c));
    }
    if (is_hex(value, valueLen)) {
        out_ber_length(o, (size_t)valueLen / 2);
        for (i = 0; i < valueLen; i++) {
            jchar c = value[i];
            out_char(o, (char)((c >= 'a' && c <= 'f') ? c - 'a' + 'A' : c));
        }
    } else {
        size_t n = utf8_encode(value, valueLen, NULL), k;
        uint8_t *bytes = (uint8_t *)malloc(n > 0 ? n : 1);
        if (bytes == NULL) {
            o->failed = 1;
            return;
        }
        utf8_encode(value, valueLen, bytes);
        out_ber_length(o, n);
        for (k = 0; k < n; k++) {
            out_hex_byte(o, bytes[k]);
        }
        free(bytes);
    }
}

JNIEXPORT jstring JNICALL
Java_com_fenterio_commerce_TlvDictionaryTranslator_c_1translateToString(JNIEnv *env, jclass cls, jobjectArray fields) {
    Out o = {NULL, 0, 0, 0};
    jsize count, i;
    jstring result;
    (void)cls;

    if (fields == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) {
            (*env)->ThrowNew(env, npe, "fields");
        }
        return NULL;
    }
    count = (*env)->GetArrayLength(env, fields);
    for (i = 0; i + 1 < count && !o.failed; i += 2) {
        jstring tag = (jstring)(*env)->GetObjectArrayElement(env, fields, i);
        jstring value = (jstring)(*env)->GetObjectArrayElement(env, fields, i + 1);
        if (tag != NULL && value != NULL) {
            jsize tagLen = (*env)->GetStringLength(env, tag);
            jsize valueLen = (*env)->GetStringLength(env, value);
            const jchar *t = (*env)->GetStringChars(env, tag, NULL);
            const jchar *v = (*env)->GetStringChars(env, value, NULL);
            if (t != NULL && v != NULL) {
                append_tlv(&o, t, tagLen, v, valueLen);
            } else {
                o.failed = 1;
            }
            if (t != NULL) (*env)->ReleaseStringChars(env, tag, t);
            if (v != NULL) (*env)->ReleaseStringChars(env, value, v);
        }
        if (tag != NULL) (*env)->DeleteLocalRef(env, tag);
        if (value != NULL) (*env)->DeleteLocalRef(env, value);
    }

    out_reserve(&o, 0); /* room for the terminating NUL, also when nothing was written */
    if (o.failed) {
        free(o.data);
        if (!(*env)->ExceptionCheck(env)) {
            jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
            if (oom != NULL) {
                (*env)->ThrowNew(env, oom, "commercetlv");
            }
        }
        return NULL;
    }
    o.data[o.len] = '\0';
    result = (*env)->NewStringUTF(env, o.data);
    free(o.data);
    return result;
}

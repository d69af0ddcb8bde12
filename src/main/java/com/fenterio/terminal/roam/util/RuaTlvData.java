/*
 * Holds the EMV tag values of one reader reply as hex text, keyed by upper-cased tag so lookups
 * ignore case, together with the key serial number, encrypted track, EMV key date and track layout
 * that came with them. fromReaderResponse filters and converts the reader's parameter map into
 * plain tag strings, then hands them to the constructor, which upper-cases the keys. Once built,
 * nothing changes the data: the tag map is filled only in the constructor and is exposed only
 * through a read-only key view and a lookup.
 */
package com.fenterio.terminal.roam.util;

import com.fenterio.terminal.roam.transaction.RuaTrackDataFormat;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * EMV data the reader returned: tag (hex, upper case) to value (hex), plus the key serial number
 * and encrypted track that came with it, and the date of the EMV keys in use.
 */
public class RuaTlvData {

    /**
     * A LinkedHashMap keeps the tags in the order the source map yielded them, so getEmvTags
     * iterates in that order.
     */
    private final Map<String, String> emvTags = new LinkedHashMap<String, String>();
    private final String encryptionKsn;
    private final String trackAllEncrypted;
    private final String emvKeyDate;
    private final RuaTrackDataFormat trackDataFormat;

    public RuaTlvData(Map<String, String> emvTags, String encryptionKsn, String trackAllEncrypted, String emvKeyDate,
                      RuaTrackDataFormat trackDataFormat) {
        // A null map or a null key throws here. Keys differing only in case, such as "9f02" and
        // "9F02", collapse into one entry, and the one iterated later wins.
        for (Map.Entry<String, String> entry : emvTags.entrySet()) {
            this.emvTags.put(entry.getKey().toUpperCase(), entry.getValue());
        }
        this.encryptionKsn = encryptionKsn;
        this.trackAllEncrypted = trackAllEncrypted;
        this.emvKeyDate = emvKeyDate;
        this.trackDataFormat = trackDataFormat;
    }

    /**
     * The EMV tags of a reader reply (its EMV data objects; the reader's own ones are left out),
     * text values turned back into hex.
     */
    public static RuaTlvData fromReaderResponse(Map<Parameter, Object> response, String emvKeyDate,
                                                RuaTrackDataFormat trackDataFormat) {
        Map<String, String> tags = new LinkedHashMap<String, String>();
        for (Map.Entry<Parameter, Object> entry : response.entrySet()) {
            Parameter parameter = entry.getKey();
            Object value = entry.getValue();
            // Proprietary parameters, parameters with no tag and null values are dropped. Without
            // the empty-tag check, all untagged parameters would pile onto the single key "".
            if (parameter.isProprietary() || parameter.getTagString().isEmpty() || value == null) {
                continue;
            }
            String text = value.toString();
            ValueFormat format = parameter.getTagValueFormat();
            // Values in the three text formats are turned into hex so that every stored value is
            // hex text, like the values of the other formats.
            if (format == ValueFormat.ALPHABETIC || format == ValueFormat.ALPHANUMERIC
                    || format == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                text = HexUtils.convertASCII2HexaDecimal(text);
            }
            // If two parameters share a tag string, the later one in iteration order overwrites
            // the earlier.
            tags.put(parameter.getTagString(), text);
        }
        // KSN and encrypted track are read straight from the reply, whatever the filter above did
        // with them, and stay null when the reply lacks them.
        Object ksn = response.get(Parameter.KSN);
        Object track = response.get(Parameter.EncryptedTrack);
        return new RuaTlvData(tags, ksn == null ? null : ksn.toString(), track == null ? null : track.toString(),
                emvKeyDate, trackDataFormat);
    }

    public Set<String> getEmvTags() {
        return Collections.unmodifiableSet(emvTags.keySet());
    }

    public String getEmvTagValue(String tag) {
        // The tag is upper-cased as the keys were, so "9f26" finds "9F26". A null tag gives null
        // instead of throwing.
        return tag == null ? null : emvTags.get(tag.toUpperCase());
    }

    public String getEncryptionKsn() {
        return encryptionKsn;
    }

    public String getTrackAllEncrypted() {
        return trackAllEncrypted;
    }

    public String getEmvKeyDate() {
        return emvKeyDate;
    }

    public RuaTrackDataFormat getTrackDataFormat() {
        return trackDataFormat;
    }
}
